// Stand-in helper for IPFS content ids: the CIDv0 (Qm…) that `ipfs add` (js-ipfs and Kubo
// defaults: 256 KiB chunks, dag-pb/UnixFS leaves) gives a file of at most one chunk.
'use strict';
const crypto = require('crypto');

const varint = (n) => { const b = []; while (n > 0x7f) { b.push((n & 0x7f) | 0x80); n = Math.floor(n / 128); } b.push(n); return Buffer.from(b); };
const field = (tag, bytes) => Buffer.concat([Buffer.from([tag]), varint(bytes.length), bytes]);
const B58 = '123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz';

function base58(buf) {
  let n = BigInt('0x' + buf.toString('hex')), s = '';
  while (n > 0n) { s = B58[Number(n % 58n)] + s; n /= 58n; }
  for (const b of buf) { if (b) break; s = '1' + s; }
  return s;
}

function cidOf(data) {
  if (data.length > 262144) throw new Error('cid.js handles single-chunk files (<= 256 KiB) only');
  const unixfs = Buffer.concat([Buffer.from([0x08, 0x02]), data.length ? field(0x12, data) : Buffer.alloc(0), Buffer.from([0x18]), varint(data.length)]);
  const digest = crypto.createHash('sha256').update(field(0x0a, unixfs)).digest();
  return base58(Buffer.concat([Buffer.from([0x12, 0x20]), digest]));
}

module.exports = { cidOf };
