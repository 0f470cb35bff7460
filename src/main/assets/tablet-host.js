// Runs in the home page after every load: one tablet button that shows battery, charging, Wi-Fi
// and unread notifications, and opens the tablet overlay.
(() => {
  if (document.getElementById('hauser-tablet-button')) return;
  const button = document.createElement('button');
  button.id = 'hauser-tablet-button';
  button.type = 'button';
  const bar = document.querySelector('.tab-bar');
  if (bar) bar.append(button);
  else {
    button.style.cssText = 'position:fixed;right:16px;bottom:16px;z-index:2147483647;min-height:44px;padding:0 14px;border:0;border-radius:22px;background:#1e2228;color:#f2f4f7;font:16px sans-serif';
    document.body.append(button);
  }
  let status = { battery: -1 };
  let count = 0;
  let panel = '';
  const draw = () => {
    button.textContent = [
      status.battery >= 0 ? status.battery + '%' : '',
      status.charging ? '⚡' : '',
      status.wifi ? 'Wi-Fi' : '',
      count > 0 ? '✉ ' + count : ''
    ].filter(Boolean).join(' ') || 'Tablet';
    button.setAttribute('aria-pressed', panel !== '');
    button.style.outline = panel ? '3px solid #4c9aff' : '';
    button.dataset.panel = panel;
  };
  window.hauserTabletStatus = next => { status = next; draw(); };
  window.hauserTabletBadge = next => { count = next; draw(); };
  window.addEventListener('hauser:tablet-panel', event => { panel = event.detail || ''; draw(); });
  button.addEventListener('click', () => window.HauserTablet?.open(count > 0 ? 'notifications' : 'device'));
  draw();
})();
