// Stand-in for the product's origin (https://app-home.example for Flashback, https://relay-origin.example
// for the Relay client; both serve the same data) and, chosen by Host, for SomaFM (somafm.js).
// One HTTPS server on STUB_PORT (443) with the certificate start.sh makes; data in data/, writes
// (hits.log, bug files under writes/) in STUB_STATE_DIR. Start: `bash stubs/start.sh up`.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const { cidOf } = require('./cid');
const chat = require('./chat');
const somafm = require('./somafm');

const DATA = path.join(__dirname, 'data');
const SITE = path.join(DATA, 'site');
const STATE = process.env.STUB_STATE_DIR || path.join(__dirname, 'run');
const WRITES = path.join(STATE, 'writes');
const catalog = require('./data/catalog.json');
const TYPES = { '.json': 'application/json', '.md': 'text/markdown; charset=utf-8', '.png': 'image/png', '.mp4': 'video/mp4',
  '.mkv': 'video/x-matroska', '.mp3': 'audio/mpeg', '.vtt': 'text/vtt', '.jsx': 'text/javascript; charset=utf-8',
  '.yaml': 'text/yaml; charset=utf-8', '.apk': 'application/vnd.android.package-archive' };

// Every served file's CID, as `ipfs add` computes it (the node stand-in adds the same files).
const cids = new Map(); // cid -> absolute file
const cidByPath = new Map(); // site-relative path -> cid
(function walk(dir) {
  for (const e of fs.readdirSync(dir, { withFileTypes: true })) {
    const f = path.join(dir, e.name);
    if (e.isDirectory()) { walk(f); continue; }
    const cid = cidOf(fs.readFileSync(f));
    cids.set(cid, f);
    cidByPath.set(path.relative(SITE, f).split(path.sep).join('/'), cid);
  }
})(SITE);

function indexJson(base) {
  const projects = catalog.projects.map(({ subtitles, ...p }) => ({
    ...p,
    subtitlesJson: JSON.stringify((subtitles || []).map((s) => ({ ...s, src: `${base}/${s.src}` }))),
    ipfsCid: (p.media && cidByPath.get(`${p.path}/${p.media}`)) || '',
    ipfsCidWeb: (p.mediaWeb && cidByPath.get(`${p.path}/${p.mediaWeb}`)) || '',
    ipfsCidMobile: (p.mediaMobile && cidByPath.get(`${p.path}/${p.mediaMobile}`)) || '',
  }));
  return { generatedBy: 'flashback origin stand-in', nowShowing: catalog.nowShowing, projects };
}

const manifestJson = () => ({
  assets: [...cidByPath].filter(([p]) => /\.(mp4|mkv|mp3|png|vtt)$/.test(p))
    .map(([p, cid]) => ({ path: p, cid, size: fs.statSync(cids.get(cid)).size })),
});

function versionJson(base) {
  // The published versionCode: the file run/app-version-code (read per request, so a test can switch it), else the env, else 75.
  const file = path.join(STATE, 'app-version-code');
  const code = parseInt(fs.existsSync(file) ? fs.readFileSync(file, 'utf8') : process.env.STUB_APP_VERSION_CODE, 10) || 75;
  const name = `1.0.${code}`;
  const apkUrls = {};
  for (const abi of ['arm64-v8a', 'armeabi-v7a', 'x86_64', 'x86']) apkUrls[abi] = `${base}/app/flashback-${name}-${abi}.apk`;
  return { versionCode: code, versionName: name, apkUrl: `${base}/app/flashback-${name}.apk`, apkUrls };
}

const playlistJson = (base) => {
  const t = (n) => `${base}/hooks/client/lobby/tracks/${n}.mp3`;
  return { format: 'flashback-logical-playlist/v1', volume: 0.25, fadeInMs: 1200, fadeOutMs: 800,
    songs: { publicDomain: { tracks: [t('public-domain-1'), t('public-domain-2')], loop: true, shuffle: true },
      winter: { tracks: [t('winter-1')], loop: true, shuffle: false } } };
};

function send(res, code, body, type = 'application/json', extra = {}) {
  const buf = Buffer.from(typeof body === 'string' ? body : JSON.stringify(body, null, 1));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': buf.length, ...extra });
  res.end(res.req.method === 'HEAD' ? undefined : buf);
}

/** GET/HEAD of a file with single-range support (206/416). */
function sendFile(req, res, file, type) {
  const size = fs.statSync(file).size;
  const head = { 'Content-Type': type || TYPES[path.extname(file)] || 'application/octet-stream', 'Accept-Ranges': 'bytes' };
  let start = 0, end = size - 1, code = 200;
  const m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (m && (m[1] || m[2])) {
    if (m[1]) { start = +m[1]; if (m[2]) end = Math.min(+m[2], size - 1); } else start = Math.max(0, size - +m[2]);
    if (start >= size || start > end) return send(res, 416, '', 'text/plain', { 'Content-Range': `bytes */${size}` });
    code = 206;
    head['Content-Range'] = `bytes ${start}-${end}/${size}`;
  }
  head['Content-Length'] = end - start + 1;
  res.writeHead(code, head);
  if (req.method === 'HEAD' || size === 0) return res.end();
  fs.createReadStream(file, { start, end }).pipe(res);
}

const readBody = (req) => new Promise((ok, fail) => {
  const parts = [];
  req.on('data', (d) => parts.push(d)).on('end', () => ok(Buffer.concat(parts))).on('error', fail);
});

/** Site-relative path -> existing file under SITE (or a written file), else null. */
function siteFile(rel) {
  if (/^app\/[^/]+\.apk$/.test(rel)) rel = 'app/flashback.apk'; // every APK name the version JSON gives
  for (const root of [SITE, WRITES]) {
    const f = path.resolve(root, rel);
    if (f.startsWith(root + path.sep) && fs.existsSync(f) && fs.statSync(f).isFile()) return f;
  }
  return null;
}

function assetStatus(res, file, what) {
  const type = 'application/vnd.relay.asset-status+json';
  if (!file) return send(res, 404, { error: 'not_found', message: `${what} is not on this origin`, seed: { state: 'missing', providers: 0 } }, type);
  const data = fs.readFileSync(file);
  send(res, 200, { error: 'ok', message: 'cached on origin', cid: cidOf(data), size: data.length, seed: { state: 'cached', providers: 1 } }, type);
}

async function origin(req, res, url, base) {
  const p = url.pathname;
  if (req.method === 'OPTIONS') {
    if (p === '/') return send(res, 200, { client: { hooks: { get: { path: 'hooks/client/get.jsx' } } } });
    return send(res, 204, '', 'text/plain', { Allow: 'GET, HEAD, PUT, POST, OPTIONS' });
  }
  if (p.startsWith('/chat/api/') && chat.handle(req, res, url)) return;
  if (req.method === 'POST' && p === '/api/hits') {
    let hit;
    try { hit = JSON.parse((await readBody(req)).toString('utf8')); } catch (_) { return send(res, 400, { ok: false, error: 'bad json' }); }
    if (!hit || typeof hit.kind !== 'string') return send(res, 400, { ok: false, error: 'kind missing' });
    fs.appendFileSync(path.join(STATE, 'hits.log'), JSON.stringify({ ts: new Date().toISOString(), host: url.hostname, kind: hit.kind, path: hit.path || null }) + '\n');
    return send(res, 200, { ok: true });
  }
  if (req.method === 'PUT') {
    // Bug reports: each segment is percent-encoded twice by the app; written to writes/<repo path>.
    const segs = p.slice(1).split('/').map((s) => decodeURIComponent(decodeURIComponent(s)));
    const rel = segs.join('/');
    if (!rel.startsWith('.relay/comments/by-path/') || segs.some((s) => !s || s === '.' || s === '..' || s.includes('/'))) {
      return send(res, 403, { ok: false, error: 'writes go under .relay/comments/by-path/ only' });
    }
    const body = await readBody(req);
    if (!body.length) return send(res, 400, { ok: false, error: 'empty body' });
    const f = path.join(WRITES, ...segs);
    fs.mkdirSync(path.dirname(f), { recursive: true });
    fs.writeFileSync(f, body);
    console.log(`PUT wrote ${f} (${body.length} bytes, branch ${req.headers['x-relay-branch'] || '-'})`);
    return send(res, 201, { ok: true, path: rel });
  }
  if (req.method !== 'GET' && req.method !== 'HEAD') return send(res, 405, { ok: false, error: 'method not allowed' });
  const statusAsked = url.searchParams.get('relayAssetStatus') === '1';
  let m;
  if ((m = /^\/ipfs\/([A-Za-z0-9]+)\/?$/.exec(p))) {
    const file = cids.get(m[1]) || null;
    if (statusAsked) return assetStatus(res, file, m[1]);
    return file ? sendFile(req, res, file) : send(res, 404, { error: 'not_found', message: `no block ${m[1]}` });
  }
  let rel;
  try { rel = decodeURIComponent(p).replace(/^\/+/, ''); } catch (_) { return send(res, 400, { error: 'bad path' }); }
  if (statusAsked) return assetStatus(res, siteFile(rel), rel);
  switch (rel) {
    case 'index.json': return send(res, 200, indexJson(base));
    case 'assets.manifest.json': return send(res, 200, manifestJson());
    case 'app/version.json': return send(res, 200, versionJson(base));
    case 'hooks/client/lobby/lobby.playlist.json': return send(res, 200, playlistJson(base));
  }
  const file = siteFile(rel);
  if (file) return sendFile(req, res, file);
  send(res, 404, { error: 'not_found', message: `no /${rel} on the origin stand-in` });
}

function hostOf(req) {
  return String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
}

function main() {
  fs.mkdirSync(WRITES, { recursive: true });
  const server = https.createServer({
    key: fs.readFileSync(process.env.STUB_TLS_KEY || path.join(STATE, 'tls', 'server.key')),
    cert: fs.readFileSync(process.env.STUB_TLS_CERT || path.join(STATE, 'tls', 'server.pem')),
  }, (req, res) => {
    const host = hostOf(req);
    const url = new URL(req.url, `https://${host || 'app-home.example'}`);
    res.on('finish', () => console.log(`${new Date().toISOString()} ${res.statusCode} ${req.method} ${host}${req.url}`));
    const run = somafm.HOSTS.includes(host) ? Promise.resolve(somafm.handle(req, res, host, url, sendFile))
      : origin(req, res, url, `https://${req.headers.host || 'app-home.example'}`);
    run.catch((e) => { console.error(e); if (!res.headersSent) send(res, 500, { error: String(e.message || e) }); else res.destroy(); });
  });
  server.on('upgrade', (req, socket, head) => {
    const url = new URL(req.url, `https://${hostOf(req)}`);
    if (!chat.upgrade(req, socket, head, url)) socket.destroy();
  });
  const port = parseInt(process.env.STUB_PORT, 10) || 443;
  server.listen(port, process.env.STUB_BIND || '127.0.0.1', () => console.log(`origin stand-in on :${port}, ${cids.size} files, state ${STATE}`));
}

if (require.main === module) main();
module.exports = { indexJson, manifestJson, cidByPath };
