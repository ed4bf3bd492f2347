// Stand-in for SomaFM (an outside service), chosen by Host in origin.js: somafm.com/channels.json,
// somafm.com/songs/<id>.json, the stations' .pls on api.somafm.com (mirrors on ice1/ice2.somafm.com)
// and the streams (a short MP3), from data/somafm/. A test may stand another body in for the
// channel list: the file run/somafm-channels.json, read per request.
'use strict';
const fs = require('fs');
const path = require('path');
const stations = require('./data/somafm/stations.json');

const STREAM = path.join(__dirname, 'data', 'somafm', 'stream.mp3');
const MIRRORS = ['ice1.somafm.com', 'ice2.somafm.com'];
const CHANNELS_FILE = path.join(process.env.STUB_STATE_DIR || path.join(__dirname, 'run'), 'somafm-channels.json');
const byId = new Map(stations.map((s) => [s.id, s]));

function channelsJson() {
  return {
    channels: stations.map((s) => ({
      id: s.id, title: s.title, description: s.description, dj: 'Stand-in', listeners: '7',
      lastPlaying: `${s.songs[0].artist} - ${s.songs[0].title}`,
      playlists: [
        { url: `https://api.somafm.com/${s.id}130.pls`, format: 'aac', quality: 'highest' },
        { url: `https://api.somafm.com/${s.id}.pls`, format: 'mp3', quality: 'high' },
        { url: `https://api.somafm.com/${s.id}32.pls`, format: 'aacp', quality: 'low' },
        { url: `https://api.somafm.com/${s.id}64.pls`, format: 'mp3', quality: 'low' },
      ],
    })),
  };
}

function pls(s) {
  const lines = ['[playlist]', `numberofentries=${MIRRORS.length}`];
  MIRRORS.forEach((m, i) => lines.push(`File${i + 1}=https://${m}/${s.id}-128-mp3`, `Title${i + 1}=SomaFM: ${s.title} (#${i + 1}): ${s.description}`, `Length${i + 1}=-1`));
  return lines.concat('Version=2', '').join('\r\n');
}

/** Serves one SomaFM request; sendFile(req, res, file, type) streams with Range/HEAD. */
function handle(req, res, host, url, sendFile) {
  const p = url.pathname;
  const text = (code, type, body) => { res.writeHead(code, { 'Content-Type': type }); res.end(req.method === 'HEAD' ? '' : body); };
  let m;
  if (p === '/channels.json') {
    return text(200, 'application/json', fs.existsSync(CHANNELS_FILE) ? fs.readFileSync(CHANNELS_FILE) : JSON.stringify(channelsJson()));
  }
  if ((m = /^\/songs\/([a-z0-9]+)\.json$/.exec(p)) && byId.has(m[1])) {
    const now = Math.floor(Date.now() / 1000);
    const songs = byId.get(m[1]).songs.map((s, i) => ({ title: s.title, artist: s.artist, album: 'Stand-in Sessions', albumart: '', date: String(now - i * 240) }));
    return text(200, 'application/json', JSON.stringify({ id: m[1], songs }));
  }
  // <id>.pls, and the bitrate variants <id>130.pls / <id>64.pls / <id>32.pls
  if ((m = /^\/([a-z0-9]+?)(?:130|64|32)?\.pls$/.exec(p)) && byId.has(m[1])) return text(200, 'audio/x-scpls', pls(byId.get(m[1])));
  if ((m = /^\/([a-z0-9]+)-\d+-(?:mp3|aac)$/.exec(p)) && byId.has(m[1])) return sendFile(req, res, STREAM, 'audio/mpeg');
  text(404, 'text/plain', `somafm stand-in: no ${host}${p}\n`);
}

module.exports = { handle, HOSTS: ['somafm.com', 'www.somafm.com', 'api.somafm.com', ...MIRRORS] };
