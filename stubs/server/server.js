// Stand-in for the company's server (API and update files) used by the app's start and manual runs; state is kept in memory while it runs.
'use strict';
const fs = require('fs'), path = require('path'), https = require('https'), crypto = require('crypto');
const { execFileSync } = require('child_process');

const repo = path.resolve(__dirname, '../..');
const tlsDir = path.resolve(__dirname, '../.tls');
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const API = '/web/api/v1';

// ---- APK for the update files: built once with Debian's aapt, rebuilt when versionCode changes
const buildDir = path.join(__dirname, '.build');
const apkFile = path.join(buildDir, 'elsavik-calls.apk');
const stampFile = path.join(buildDir, 'stamp');
function buildApk() {
  const { versionCode: code, versionName } = data.update;
  const stamp = fs.existsSync(stampFile) && fs.readFileSync(stampFile, 'utf8').trim();
  if (fs.existsSync(apkFile) && stamp === String(code)) return;
  fs.mkdirSync(buildDir, { recursive: true });
  execFileSync('/usr/bin/aapt', ['package', '-f', '--replace-version',
    '-M', path.join(repo, 'src/main/AndroidManifest.xml'), '-S', path.join(repo, 'src/main/res'),
    '-I', '/usr/share/android-framework-res/framework-res.apk',
    '--version-code', String(code), '--version-name', String(versionName), '-F', apkFile], { stdio: 'inherit' });
  fs.writeFileSync(stampFile, `${code}\n`);
}

// ---- state
const tokens = new Map();            // token -> user
const calls = [];                    // stored calls (with company, user, notes)
let nextId = 1;

const now = () => new Date().toISOString();
const blank = (v) => v === undefined || v === null || String(v).trim() === '';
const orNull = (v) => (blank(v) ? null : v);
const digits10 = (s) => String(s || '').replace(/\D/g, '').slice(-10);
// "yyyy-MM-dd HH:mm:ss" is local time; ISO strings carry their own offset
const time = (s) => (blank(s) ? NaN : new Date(String(s).trim().replace(' ', 'T')).getTime());
const byTime = (f, dir) => (a, b) => { // missing times last
  const x = time(a[f]), y = time(b[f]);
  return isNaN(x) || isNaN(y) ? isNaN(x) - isNaN(y) : dir * (x - y);
};
const limitOf = (q) => Math.max(1, parseInt(q.get('limit'), 10) || 100);

const fail = (status, message, errors) => Object.assign(new Error(message), { status, errors });
const invalid = (field, msg) => fail(422, msg, { [field]: [msg] });

// A call as returned (missing values are null); notes only in the single-call answers.
const FIELDS = ['id', 'device_call_id', 'mobile', 'contact_name', 'direction', 'called_at', 'duration_seconds',
  'caller_type', 'category_id', 'title', 'requirement', 'comment', 'followup_status', 'followup_at', 'attempts', 'closed_at'];
const DETAILS = ['caller_type', 'category_id', 'title', 'requirement', 'comment'];
function view(c, withNotes) {
  const out = Object.fromEntries(FIELDS.map((k) => [k, c[k] ?? null]));
  out.category = data.categories.find((k) => String(k.id) === String(c.category_id))?.name ?? null;
  out.staff = c.user.name;
  out.needs_details = DETAILS.every((k) => blank(c[k])) && c.followup_status === 'none';
  if (withNotes) out.notes = c.notes;
  return out;
}

// Details riding on a create, or sent in a PATCH; only the keys present are applied.
function applyDetails(c, b) {
  for (const k of ['caller_type', 'title', 'requirement', 'comment', 'contact_name', 'followup_at']) {
    if (k in b) c[k] = orNull(b[k]);
  }
  if ('category_id' in b) c.category_id = blank(b.category_id) ? null : Number(b.category_id) || b.category_id;
  if ('duration_seconds' in b) c.duration_seconds = blank(b.duration_seconds) ? null : parseInt(b.duration_seconds, 10) || 0;
  if (b.status === 'follow') { c.followup_status = 'pending'; c.closed_at = null; }
  if (b.status === 'done') { c.followup_status = 'done'; c.closed_at = now(); }
}

function findCall(ctx, id) {
  const c = calls.find((x) => String(x.id) === String(id) && x.company === ctx.company);
  if (!c) throw fail(404, 'Call not found.');
  return c;
}

function saveBatch(ctx, body) {
  const list = Array.isArray(body.calls) ? body.calls : [];
  const saved = [], errors = {};
  list.forEach((b, i) => {
    b = b && typeof b === 'object' ? b : {};
    const errs = [];
    if (blank(b.mobile)) errs.push('The mobile field is required.');
    if (!['incoming', 'outgoing', 'missed', 'manual'].includes(b.direction)) errs.push('The selected direction is invalid.');
    if (isNaN(time(b.called_at))) errs.push('The called at is not a valid date.');
    if (errs.length) { errors[String(i)] = errs; return; }
    const dev = orNull(b.device_call_id);
    let c = dev && calls.find((x) => x.device_call_id === dev && x.user === ctx.user && x.company === ctx.company);
    if (!c) {
      c = { id: nextId++, device_call_id: dev, followup_status: 'none', attempts: 0, notes: [],
        user: ctx.user, company: ctx.company };
      calls.push(c);
    }
    c.mobile = String(b.mobile).trim(); c.direction = b.direction; c.called_at = String(b.called_at).trim();
    applyDetails(c, b);
    saved.push(view(c));
  });
  const bad = Object.keys(errors).length;
  return bad ? [422, { message: `${bad} of ${list.length} calls were not saved.`, data: saved, errors }] : [200, { data: saved }];
}

function patchCall(ctx, id, b) {
  const c = findCall(ctx, id);
  if ('status' in b && !['follow', 'done'].includes(b.status)) throw invalid('status', 'The selected status is invalid.');
  if (b.status === 'follow' && blank(b.followup_at)) throw invalid('followup_at', 'The followup at field is required.');
  applyDetails(c, b);
  return view(c, true);
}

function followup(ctx, id, b) {
  const c = findCall(ctx, id);
  const action = b.action;
  if (!['done', 'closed', 'cancelled', 'rescheduled', 'reopened', 'comment'].includes(action)) {
    throw invalid('action', 'The selected action is invalid.');
  }
  if (action === 'rescheduled' || action === 'reopened') {
    if (blank(b.followup_at)) throw invalid('followup_at', 'The followup at field is required.');
    c.followup_status = 'pending'; c.followup_at = b.followup_at; c.closed_at = null;
    if (action === 'rescheduled') c.attempts += 1;
  } else if (action !== 'comment') {
    c.followup_status = action; c.closed_at = now();
  }
  c.notes.push({ created_at: now(), user: ctx.user.name, action, note: orNull(b.note), followup_at: orNull(b.followup_at) });
  return view(c, true);
}

// ---- routing
function auth(req, needCompany = true) {
  const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
  const user = m && tokens.get(m[1]);
  if (!user) throw fail(401, 'Unauthenticated.');
  const company = Number(req.headers['x-company-id']);
  if (needCompany && !user.companies.includes(company)) throw fail(403, 'You do not have access to this company.');
  return { user, company, token: m[1] };
}

function api(method, p, q, b, req) {
  const r = `${method} ${p}`;
  if (r === 'POST /login') {
    const u = data.users.find((x) => digits10(x.mobile) === digits10(b.mobile) && x.password === b.password);
    if (!u) throw invalid('mobile', 'These credentials do not match our records.');
    const token = crypto.randomBytes(32).toString('hex');
    tokens.set(token, u);
    return [200, { token, user: { name: u.name, mobile: u.mobile },
      companies: data.companies.filter((c) => u.companies.includes(c.id)) }];
  }
  if (r === 'POST /logout') {
    tokens.delete(auth(req, false).token);
    return [200, { message: 'Logged out.' }];
  }
  const ctx = auth(req);
  const mine = calls.filter((c) => c.company === ctx.company);
  let m;
  if (r === 'GET /calls/categories') return [200, { data: data.categories, caller_types: data.caller_types }];
  if (r === 'GET /calls') {
    let list = mine;
    if (q.get('mine') === '1') list = list.filter((c) => c.user === ctx.user);
    if (!blank(q.get('mobile'))) list = list.filter((c) => digits10(c.mobile) === digits10(q.get('mobile')));
    return [200, { data: list.sort(byTime('called_at', -1)).slice(0, limitOf(q)).map((c) => view(c)) }];
  }
  if (r === 'POST /calls') return saveBatch(ctx, b);
  if (r === 'GET /calls/followups/pending') {
    const until = time(q.get('until'));
    const list = mine.filter((c) => c.followup_status === 'pending' && (isNaN(until) || time(c.followup_at) <= until));
    return [200, { data: list.sort(byTime('followup_at', 1)).map((c) => view(c)) }];
  }
  if (r === 'GET /calls/followups/history') {
    const list = mine.filter((c) => ['done', 'closed', 'cancelled'].includes(c.followup_status));
    return [200, { data: list.sort(byTime('closed_at', -1)).slice(0, limitOf(q))
      .map((c) => ({ ...view(c), status: c.followup_status })) }];
  }
  if (method === 'POST' && (m = /^\/calls\/(\d+)\/followup$/.exec(p))) return [200, { data: followup(ctx, m[1], b) }];
  if ((m = /^\/calls\/(\d+)$/.exec(p))) {
    if (method === 'GET') return [200, { data: view(findCall(ctx, m[1]), true) }];
    if (method === 'PATCH') return [200, { data: patchCall(ctx, m[1], b) }];
  }
  throw fail(404, 'Not found.');
}

function send(res, status, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function handle(req, res, raw) {
  const url = new URL(req.url, 'https://localhost');
  const p = url.pathname.replace(/\/+$/, '') || '/';
  const r = `${req.method} ${p}`;
  if (r === 'GET /app/version.json') {
    const { versionCode, versionName, notes } = data.update;
    return send(res, 200, { versionCode, versionName, apk: 'elsavik-calls.apk', notes, required: false });
  }
  if (r === 'GET /app/elsavik-calls.apk') {
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive',
      'Content-Length': fs.statSync(apkFile).size });
    return fs.createReadStream(apkFile).pipe(res);
  }
  let b;
  try { b = JSON.parse(raw || '{}'); } catch (e) { return send(res, 400, { message: 'Invalid JSON.' }); }
  if (!b || typeof b !== 'object') b = {};
  let method = req.method;
  const override = String(req.headers['x-http-method-override'] || b._method || '').toUpperCase();
  if (method === 'POST' && override === 'PATCH') method = 'PATCH';
  if (!p.startsWith(API + '/')) return send(res, 404, { message: 'Not found.' });
  try {
    const [status, obj] = api(method, p.slice(API.length), url.searchParams, b, req);
    send(res, status, obj);
  } catch (e) {
    if (!e.status) console.error(e);
    send(res, e.status || 500, { message: e.status ? e.message : 'Server error.', errors: e.errors });
  }
}

// ---- start
if (['key.pem', 'cert.pem'].some((f) => !fs.existsSync(path.join(tlsDir, f)))) {
  execFileSync('bash', [path.resolve(__dirname, '../tls.sh')], { stdio: 'inherit' });
}
buildApk();
const server = https.createServer({
  key: fs.readFileSync(path.join(tlsDir, 'key.pem')),
  cert: fs.readFileSync(path.join(tlsDir, 'cert.pem')),
}, (req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (d) => { raw += d; });
  req.on('end', () => handle(req, res, raw));
});
const host = process.env.HOST || '127.0.0.1';
const port = Number(process.env.PORT || 443);
server.listen(port, host, () => console.log(`Company server stand-in listening on https://${host}:${port}`));
