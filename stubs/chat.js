// Stand-in for the origin's chat service under /chat: REST (/chat/api/health, channels, history,
// name) and the WebSocket /chat/ws (hello, nick, join/part with names, topic, privmsg broadcast as
// message events with id and ts). State lives in memory, seeded from data/chat.json.
'use strict';
const { WebSocketServer } = require('ws');
const seed = require('./data/chat.json');

const channels = new Map(); // name -> { topic, messages: [], members: Set<client> }
const clients = new Set();
let seq = 0, guests = 0;

const norm = (raw) => String(raw || '').trim().toLowerCase().replace(/^#/, '').replace(/[^a-z0-9_-]/g, '').slice(0, 64) || 'flashback';
const channel = (name) => {
  if (!channels.has(name)) channels.set(name, { topic: '', messages: [], members: new Set() });
  return channels.get(name);
};
function record(name, nick, text, kind = 'privmsg', ts = new Date()) {
  const msg = { id: String(++seq), ts: ts.toISOString(), channel: name, nick, kind, text };
  const ch = channel(name);
  ch.messages.push(msg);
  if (ch.messages.length > 200) ch.messages.shift();
  return msg;
}
for (const c of seed.channels) {
  channel(c.name).topic = c.topic;
  c.history.forEach((m, i) => record(c.name, m.nick, m.text, m.kind, new Date(Date.now() - (c.history.length - i) * 60000)));
}

function guestNick(mode) {
  const n = guests++;
  return `${mode === 'theater' ? 'Lobby' : 'Guest'}-${String.fromCharCode(65 + (n % 26))}${1 + Math.floor(n / 26) % 9}`;
}
const send = (c, obj) => { try { c.ws.send(JSON.stringify(obj)); } catch (_) { /* gone */ } };
const toChannel = (name, obj) => channel(name).members.forEach((c) => send(c, obj));
const names = (name) => ({ type: 'names', channel: name, names: [...channel(name).members].map((c) => c.nick) });

function json(res, code, obj) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(obj));
}

/** REST under /chat/api; returns false when the path is not a chat route. */
function handle(req, res, url) {
  const q = url.searchParams;
  switch (url.pathname) {
    case '/chat/api/health':
      return json(res, 200, { ok: true, channels: channels.size, clients: clients.size }), true;
    case '/chat/api/channels': {
      const f = (q.get('q') || '').trim().toLowerCase().replace(/^#/, '');
      const list = [...channels].filter(([n]) => n.includes(f))
        .map(([n, c]) => ({ name: n, topic: c.topic, messages: c.messages.length, users: c.members.size }));
      return json(res, 200, { channels: list }), true;
    }
    case '/chat/api/history': {
      const name = norm(q.get('channel'));
      const limit = Math.max(1, Math.min(200, parseInt(q.get('limit'), 10) || 50));
      const msgs = channels.has(name) ? channels.get(name).messages.slice(-limit) : [];
      return json(res, 200, { channel: name, messages: msgs }), true;
    }
    case '/chat/api/name':
      return json(res, 200, { nick: guestNick(q.get('mode') || 'theater') }), true;
  }
  return false;
}

function onMessage(c, raw) {
  let o;
  try { o = JSON.parse(raw); } catch (_) { return send(c, { type: 'error', text: 'bad json' }); }
  const name = norm(o.channel);
  switch (o.type) {
    case 'ping': return send(c, { type: 'pong' });
    case 'nick': {
      const next = String(o.nick || '').trim().replace(/[^A-Za-z0-9_\-]/g, '').slice(0, 24);
      if (next.length < 2) return send(c, { type: 'error', text: 'nick too short' });
      const old = c.nick;
      c.nick = next;
      send(c, { type: 'nick', nick: next, old });
      return c.joined.forEach((n) => toChannel(n, names(n)));
    }
    case 'join': {
      if (c.joined.has(name)) return send(c, names(name));
      c.joined.add(name);
      channel(name).members.add(c);
      toChannel(name, { type: 'join', channel: name, nick: c.nick });
      send(c, names(name));
      return send(c, { type: 'topic', channel: name, topic: channel(name).topic });
    }
    case 'part':
      if (!c.joined.has(name)) return;
      toChannel(name, { type: 'part', channel: name, nick: c.nick });
      c.joined.delete(name);
      return channel(name).members.delete(c);
    case 'topic':
      channel(name).topic = String(o.topic || '').slice(0, 200);
      return toChannel(name, { type: 'topic', channel: name, topic: channel(name).topic });
    case 'privmsg': {
      let text = String(o.text || '').trim().slice(0, 400), kind = o.kind === 'action' ? 'action' : 'privmsg';
      if (text.startsWith('/me ')) { kind = 'action'; text = text.slice(4).trim(); }
      if (!text) return;
      if (!c.joined.has(name)) onMessage(c, JSON.stringify({ type: 'join', channel: name }));
      return toChannel(name, { type: 'message', ...record(name, c.nick, text, kind) });
    }
  }
  send(c, { type: 'error', text: `unknown type ${o.type}` });
}

const wss = new WebSocketServer({ noServer: true });
wss.on('connection', (ws, req) => {
  const asked = new URL(req.url, 'https://x').searchParams.get('nick') || '';
  const c = { ws, nick: '', joined: new Set() };
  c.nick = asked.length >= 2 ? asked.slice(0, 24) : guestNick('theater');
  clients.add(c);
  send(c, { type: 'hello', nick: c.nick });
  ws.on('message', (data) => onMessage(c, data.toString()));
  ws.on('close', () => {
    clients.delete(c);
    c.joined.forEach((n) => { channel(n).members.delete(c); toChannel(n, { type: 'part', channel: n, nick: c.nick }); });
  });
});

/** Takes the upgrade for /chat/ws; returns false for any other path. */
function upgrade(req, socket, head, url) {
  if (url.pathname !== '/chat/ws') return false;
  wss.handleUpgrade(req, socket, head, (ws) => wss.emit('connection', ws, req));
  return true;
}

module.exports = { handle, upgrade };
