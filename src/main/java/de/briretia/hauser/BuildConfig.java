package de.briretia.hauser;

final class BuildConfig {
  static final boolean PROTOTYPE = false;
  static final String PROTOTYPE_SERVER = "";
  static final int NIGHT_SHADE = 0x38000000;
}
