/*
 * Declares a device-admin receiver with no overrides, so every callback keeps the
 * DeviceAdminReceiver default.
 */
package de.briretia.hauser;

import android.app.admin.DeviceAdminReceiver;

public final class HauserDeviceAdmin extends DeviceAdminReceiver {}
