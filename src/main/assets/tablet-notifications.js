// Notification center of the tablet overlay. On the home page (no Tablet bridge) it only keeps the
// read flags, which TabletShell reads from there once and passes to the overlay.
(() => {
  if (window.hauserTabletNotifications) return;
  const key = 'hauser:tablet-notifications:read:v1';
  let read = {};
  try { read = JSON.parse(localStorage.getItem(key) || '{}') || {}; } catch (error) {}
  let items = [];
  let badge = -1;
  let update = () => {};
  const store = () => { localStorage.setItem(key, JSON.stringify(read)); update(); };
  const api = window.hauserTabletNotifications = {
    setRead(id, value) { if (value) read[id] = true; else delete read[id]; store(); },
    importRead(map) { Object.assign(read, map || {}); store(); },
    open() {}
  };
  if (!window.Tablet) return;

  const send = (action, data) => Tablet.command(action, JSON.stringify(data));
  const de = () => document.documentElement.lang === 'de';
  const center = document.createElement('dialog');
  center.className = 'htn-center';
  const title = document.createElement('h2');
  const list = document.createElement('ul');
  center.append(title, list);
  document.body.append(center);

  update = () => {
    title.textContent = de() ? 'Benachrichtigungen' : 'Notifications';
    list.replaceChildren(...items.map(item => {
      const row = document.createElement('li');
      row.className = 'htn-item' + (read[item.id] ? '' : ' htn-unread');
      row.dataset.id = item.id;
      const icon = document.createElement(item.iconData ? 'img' : 'span');
      icon.className = 'htn-icon';
      if (item.iconData) icon.src = item.iconData; else icon.textContent = (item.sourceLabel || item.title || '?').charAt(0);
      const text = document.createElement('div');
      text.className = 'htn-text';
      for (const [name, value] of [
        ['htn-title', item.title],
        ['htn-message', item.message],
        ['htn-meta', [item.sourceLabel, item.createdAt ? new Date(item.createdAt).toLocaleString(de() ? 'de' : 'en') : ''].filter(Boolean).join(' · ')]
      ]) {
        const part = document.createElement('div');
        part.className = name;
        part.textContent = value || '';
        text.append(part);
      }
      row.append(icon, text);
      row.addEventListener('click', () => {
        read[item.id] = true;
        store();
        send('notificationRead', { id: item.id, read: true });
        send('notificationAction', { id: item.id, action: 'activate' });
      });
      if (item.dismissible) {
        const dismiss = document.createElement('button');
        dismiss.className = 'htn-dismiss';
        dismiss.textContent = '×';
        dismiss.setAttribute('aria-label', de() ? 'Entfernen' : 'Dismiss');
        dismiss.addEventListener('click', event => {
          event.stopPropagation();
          send('notificationAction', { id: item.id, action: 'dismiss' });
        });
        row.append(dismiss);
      }
      return row;
    }));
    if (!items.length) list.append(Object.assign(document.createElement('li'), { className: 'htn-empty', textContent: de() ? 'Keine Benachrichtigungen' : 'No notifications' }));
    const count = items.filter(item => !read[item.id]).length;
    if (count !== badge) {
      badge = count;
      send('notificationBadge', { count });
    }
  };

  api.open = id => {
    if (!center.open) center.show();
    if (id != null) list.querySelector(`[data-id="${CSS.escape(id)}"]`)?.scrollIntoView({ block: 'center' });
  };
  window.addEventListener('hauser:notification-state', event => {
    items = Array.isArray(event.detail) ? event.detail : [];
    update();
  });
  update();
})();
