// The launcher: sends every request to the app through the dalvanorApp message listener and shows the
// state the app answers with ({"op":"state", ...}).
const app = window.dalvanorApp;
const send = (msg) => app.postMessage(JSON.stringify(msg));
const $ = (id) => document.getElementById(id);
const el = (tag, props, ...kids) => {
  const node = Object.assign(document.createElement(tag), props);
  node.append(...kids.filter((kid) => kid != null && kid !== false));
  return node;
};
const button = (label, onclick) => el('button', { type: 'button', textContent: label, onclick });

// Requests that carry a ticket (paste, activity, look) are answered with the same ticket.
let tickets = 0;
const waiting = new Map();
const ask = (msg, done) => {
  tickets += 1;
  waiting.set(tickets, done);
  send({ ...msg, ticket: tickets });
};

let state = null;
const results = {}; // server id -> text of the last activity/look answer

app.onmessage = (event) => {
  const msg = JSON.parse(event.data);
  if (msg.op === 'state') {
    state = msg;
    render();
  } else if (waiting.has(msg.ticket)) {
    waiting.get(msg.ticket)(msg);
  }
};

function render() {
  renderProblem(state);
  renderServers(state);
  renderGroup(state);
  const a = state.app;
  $('app').textContent = `Version ${a.version} (${a.versionCode}), Android ${a.android}, ${a.model}`;
  $('deviceName').placeholder = a.model;
  if (document.activeElement !== $('deviceName')) $('deviceName').value = a.deviceName;
  $('scan').textContent = state.camera ? 'Scan code' : 'Allow the camera to scan a code';
}

function renderProblem(s) {
  const p = s.problem, box = $('problem');
  box.hidden = !p;
  box.replaceChildren();
  if (!p) return;
  const server = s.servers.find((x) => x.id === p.id);
  const name = server ? server.name : 'The server';
  const what = p.relay ? 'key' : 'certificate';
  const text = {
    unreachable: `${name} could not be reached.`,
    untrusted: `${name} shows a ${what} this device does not know yet.`,
    changed: `The ${what} of ${name} has changed.`,
  }[p.kind] || `${name}: ${p.kind}`;
  box.append(el('p', { textContent: text }));
  if (p.detail) box.append(el('p', { className: 'detail', textContent: p.detail }));
  if (p.fingerprint) {
    box.append(el('p', { className: 'fp', textContent: `SHA-256 ${p.fingerprint}` }),
      button('Trust', () => send({ op: p.relay ? 'trustKey' : 'trust', id: p.id, fingerprint: p.fingerprint })));
  }
  box.append(button('Retry', () => send({ op: 'open', id: p.id })), button('Dismiss', () => send({ op: 'dismiss' })));
}

function renderServers(s) {
  const query = (op, id) => ask({ op, id }, (reply) => {
    results[id] = JSON.stringify(reply, null, 2);
    render();
  });
  $('servers').replaceChildren(...s.servers.map((srv) => el('li', {},
    el('strong', { textContent: srv.name }), ' ',
    el('small', { textContent: srv.url || 'through the group' }),
    el('div', {},
      button('Open', () => send({ op: 'open', id: srv.id })),
      button('Edit', () => edit(srv)),
      button('Activity', () => query('activity', srv.id)),
      button('Look', () => query('look', srv.id)),
      button('Remove', () => send({ op: 'remove', id: srv.id }))),
    results[srv.id] && el('pre', { textContent: results[srv.id] }))));
  $('removeAll').hidden = s.servers.length === 0;
  $('foundBox').hidden = s.found.length === 0;
  $('found').replaceChildren(...s.found.map((f) => el('li', {},
    `${f.name} `, el('small', { textContent: `${f.url} ${f.version || ''}` }),
    button('Add', () => edit({ name: f.name, url: f.url })))));
}

function renderGroup(s) {
  const g = s.group, j = g.joining;
  $('groupStatus').textContent = !g.paired ? 'Not in a group.'
    : g.connected ? 'In a group, connected to the relay.' : 'In a group, not connected to the relay.';
  $('leave').hidden = !g.paired;
  $('joinForm').hidden = g.paired && !j;
  $('joining').hidden = !j;
  if (j) {
    $('joinStatus').textContent = j.connected ? 'Connected. Devices in this group:' : 'Connecting to the relay…';
    $('members').replaceChildren(...j.members.map((m) => el('li', { textContent: `${m.name} (${m.version})` })));
  }
  const e = s.pairError; // sent once, so it stays shown until the next join
  if (e) {
    $('pairError').textContent = e.reason === 'count' ? `The code needs 12 words, not ${e.count}.`
      : e.reason === 'word' ? `Word ${e.position}, "${e.word}", is not a code word.`
      : 'The code is mistyped: its checksum does not match.';
  }
}

function edit(srv) {
  $('id').value = srv.id || '';
  $('name').value = srv.name || '';
  $('url').value = srv.url || '';
  $('name').focus();
}

$('form').onsubmit = (event) => {
  event.preventDefault();
  const server = { id: $('id').value, name: $('name').value.trim(), url: $('url').value.trim() };
  send({ op: 'save', server, open: !!event.submitter && event.submitter.value === 'open' });
  edit({});
};
$('form').onreset = () => { $('id').value = ''; };
$('removeAll').onclick = () => confirm('Remove all servers?') && send({ op: 'removeAll' });
$('leave').onclick = () => confirm('Leave the group?') && send({ op: 'leave' });
$('join').onclick = () => {
  $('pairError').textContent = '';
  send({ op: 'join', code: $('code').value });
};
$('paste').onclick = () => ask({ op: 'paste' }, (reply) => { $('code').value = reply.text; });
$('adopt').onclick = () => send({ op: 'adopt' });
$('cancelJoin').onclick = () => send({ op: 'cancelJoin' });
$('rename').onclick = () => send({ op: 'deviceName', name: $('deviceName').value });

// The code can be read from a QR code once the app holds the camera permission.
$('scan').onclick = async () => {
  if (!state || !state.camera) return send({ op: 'camera' });
  if (!('BarcodeDetector' in window)) return alert('Codes cannot be read here; paste the code instead.');
  const video = $('video');
  const stream = await navigator.mediaDevices.getUserMedia({ video: { facingMode: 'environment' } });
  const detector = new BarcodeDetector({ formats: ['qr_code'] });
  video.srcObject = stream;
  video.hidden = false;
  await video.play();
  const look = async () => {
    const codes = await detector.detect(video).catch(() => []);
    if (codes.length === 0) return requestAnimationFrame(look);
    stream.getTracks().forEach((track) => track.stop());
    video.hidden = true;
    $('code').value = codes[0].rawValue;
  };
  look();
};

// The bars follow the launcher's own background.
const dark = matchMedia('(prefers-color-scheme: dark)');
const bars = () => send({ op: 'bars', color: dark.matches ? '#161616' : '#f4f4f4' });
dark.addEventListener('change', bars);
bars();
send({ op: 'state' });
