// Runs at document start in every frame. On a server page's main frame it links the page to the app
// through window.dalvanorApp: bar colour, request bodies the app cannot see, downloads, and home.
(() => {
  const LAUNCHER = 'https://appassets.androidplatform.net';
  const app = window.dalvanorApp;
  if (!app || window.top !== window || location.origin === LAUNCHER) return;
  const send = (msg) => app.postMessage(JSON.stringify(msg));
  const same = (url) => new URL(url, location.href).origin === location.origin;
  const fetch0 = window.fetch;

  // bars: the page's theme-color, else its background, as #rrggbb, whenever it changes.
  const hex = (css) => {
    const m = /^rgba?\((\d+), (\d+), (\d+)(?:, ([\d.]+))?\)$/.exec(css);
    return !m || m[4] === '0' ? null : '#' + m.slice(1, 4).map((v) => (+v).toString(16).padStart(2, '0')).join('');
  };
  const colorOf = (css) => {
    const probe = document.createElement('i');
    probe.style.color = css;
    if (!probe.style.color) return null;
    document.documentElement.appendChild(probe);
    const color = getComputedStyle(probe).color;
    probe.remove();
    return hex(color);
  };
  let sent = null, queued = false;
  const bars = () => {
    queued = false;
    const meta = [...document.querySelectorAll('meta[name="theme-color"]')].find((m) => !m.media || matchMedia(m.media).matches);
    const color = (meta && colorOf(meta.content)) || (document.body && hex(getComputedStyle(document.body).backgroundColor))
      || hex(getComputedStyle(document.documentElement).backgroundColor) || '#ffffff';
    if (color !== sent) send({ op: 'bars', color: (sent = color) });
  };
  const later = () => { if (!queued) { queued = true; requestAnimationFrame(bars); } };
  addEventListener('DOMContentLoaded', () => {
    bars();
    new MutationObserver(later).observe(document.documentElement,
      { subtree: true, childList: true, attributes: true, attributeFilter: ['content', 'class', 'style'] });
  });
  matchMedia('(prefers-color-scheme: dark)').addEventListener('change', later);

  // body: a same-origin request body (at most 1 MiB) goes to the app first, as Base64 under a
  // ticket; the request names the ticket in the X-DalvaNor-Body header.
  let count = 0;
  const hand = (buf) => {
    if (!buf.byteLength || buf.byteLength > 1048576) return null;
    const bytes = new Uint8Array(buf), ticket = Math.random().toString(36).slice(2) + '.' + (++count);
    let s = '';
    for (let i = 0; i < bytes.length; i += 0x8000) s += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    send({ op: 'body', ticket, data: btoa(s) });
    return ticket;
  };
  const plain = (method, url) => method === 'GET' || method === 'HEAD' || !same(url);
  window.fetch = async (input, init) => {
    const req = new Request(input, init);
    const ticket = plain(req.method, req.url) ? null : hand(await req.clone().arrayBuffer());
    if (!ticket) return fetch0(req);
    const headers = new Headers(req.headers);
    headers.set('X-DalvaNor-Body', ticket);
    return fetch0(new Request(req, { headers }));
  };
  const X = XMLHttpRequest.prototype, open0 = X.open, send0 = X.send, xhrs = new WeakMap();
  X.open = function (method, url, async) {
    xhrs.set(this, { method: String(method).toUpperCase(), url: String(url), async: async !== false });
    return open0.apply(this, arguments);
  };
  X.send = function (body) {
    const o = xhrs.get(this);
    if (!o || !o.async || body == null || body instanceof Document || plain(o.method, o.url)) return send0.apply(this, arguments);
    const r = new Response(body), form = body instanceof FormData;
    r.arrayBuffer().then((buf) => {
      const ticket = hand(buf);
      if (ticket) this.setRequestHeader('X-DalvaNor-Body', ticket);
      if (form) this.setRequestHeader('Content-Type', r.headers.get('content-type'));
      send0.call(this, form ? buf : body);
    });
  };

  // file: a download the page makes (blob:, data: or same-origin link with a download name) goes to
  // the app with its text as data. home: a link to the launcher goes back to the app's launcher.
  const grab = (a) => {
    if (!a.hasAttribute('download') || !(/^(blob|data):/.test(a.href) || same(a.href))) return false;
    const name = a.getAttribute('download') || (/^https?:/.test(a.href) && new URL(a.href).pathname.split('/').pop()) || 'download';
    fetch0(a.href).then((r) => r.blob()).then(async (b) => send({ op: 'file', name, type: b.type, data: await b.text() }));
    return true;
  };
  document.addEventListener('click', (e) => {
    const a = e.target.closest && e.target.closest('a[href]');
    if (a && a.href.startsWith(LAUNCHER + '/')) { e.preventDefault(); send({ op: 'home' }); }
    else if (a && grab(a)) e.preventDefault();
  }, true);
  const click0 = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () { if (this.isConnected || !grab(this)) click0.call(this); };
})();
