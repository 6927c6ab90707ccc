// Stand-in for the rider app's API server (REST under /api/, file storage under /storage/, the iDeal
// billing page) and its socket.io server, with a control API (/control/) that plays the parties the
// app never sees: drivers (offers, moves, trip status), the SMS gateway and the mail box.
// In-memory state loaded from seed.json. Ports (both over TLS, with the key and certificate of the PKCS#12
// file $TLS_PFX, passphrase $TLS_PASS): HTTPS $PORT (8080), socket.io $SOCKET_PORT (8090).
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT) || 8080;
const SOCKET_PORT = Number(process.env.SOCKET_PORT) || 8090;
const HOST = process.env.HOST; // all addresses unless set
const PUBLIC_URL = process.env.PUBLIC_URL || 'https://api.rideapp.example:' + PORT;
const TLS = { pfx: fs.readFileSync(process.env.TLS_PFX), passphrase: process.env.TLS_PASS };
const SEED = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));

const MESSAGES = {
    101: 'a required field is missing', 102: 'e-mail already registered', 103: 'wrong e-mail or password',
    104: 'no account with that e-mail', 205: 'no account for that Facebook id', 301: 'wrong activation code',
    402: 'already activated', 404: 'not found', 501: 'old password does not match',
    502: 'new password invalid (6-12 chars, repeats must match)', 601: 'invalid card number',
    602: 'payment not completed: no payment provider stands behind the stand-in',
    701: 'no active request', 902: 'token rejected', 3501: 'no taxi near'
};
// Request Status: 0 waiting for offers, 1 offer accepted, 5 taxi at the pick-up point, 2 under way, 6 finished, 4 cancelled.
const TRIP_ORDER = [1, 5, 2, 6];
const SOURCES = { 1: 'paypal', 2: 'card', 3: 'cash', 4: 'ideal' };

let S; // the whole state

function reset() {
    const seed = JSON.parse(JSON.stringify(SEED));
    S = { seed, drivers: seed.drivers, users: [], requests: [], responses: [], tickets: [], sms: [], mails: [],
        idealPayments: [], storage: new Map(), failNext: {}, ids: { user: 0, request: 0, response: 0, card: 0, ticket: 0, ideal: 0 } };
    for (const u of seed.users) newUser(u, true);
}

// ---------------------------------------------------------------- small helpers
const ok = (o) => Object.assign({ code: '0' }, o);
const fail = (code, msg) => ({ code: String(code), error: msg || MESSAGES[code] || 'error' });
const str = (v) => (v === undefined || v === null ? '' : String(v).trim());
const num = (v) => (str(v) === '' ? NaN : Number(v));
const bool = (v) => v === true || str(v).toLowerCase() === 'true' || str(v) === '1';
const nextId = (k) => ++S.ids[k];
const hex = (n) => crypto.randomBytes(n).toString('hex');
const round2 = (x) => Math.round(x * 100) / 100;
const url = (p) => (/^https?:/.test(p) ? p : PUBLIC_URL + '/storage/' + p);
const missing = (p, keys) => keys.some((k) => str(p[k]) === '');

function metres(lat1, lng1, lat2, lng2) {
    const r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
        Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2) ** 2;
    return 2 * 6371000 * Math.asin(Math.sqrt(a));
}
function bearing(lat1, lng1, lat2, lng2) {
    const r = Math.PI / 180, y = Math.sin((lng2 - lng1) * r) * Math.cos(lat2 * r);
    const x = Math.cos(lat1 * r) * Math.sin(lat2 * r) - Math.sin(lat1 * r) * Math.cos(lat2 * r) * Math.cos((lng2 - lng1) * r);
    return (Math.atan2(y, x) / r + 360) % 360;
}
const etaSeconds = (m) => Math.round(m / (30 / 3.6)); // city speed 30 km/h

function tariffFor(cc) {
    const t = S.seed.tariffs;
    return t[str(cc).toUpperCase()] || t[S.seed.defaultCountry];
}

// ---------------------------------------------------------------- PNG images made in code
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
    for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
    return n >>> 0;
});
function crc32(buf) {
    let c = 0xffffffff;
    for (const b of buf) c = CRC_TABLE[(c ^ b) & 255] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
}
function png(w, h, rgb) { // rgb: Buffer of w*h*3
    const raw = Buffer.alloc((w * 3 + 1) * h);
    for (let y = 0; y < h; y++) rgb.copy(raw, y * (w * 3 + 1) + 1, y * w * 3, (y + 1) * w * 3);
    const chunk = (type, data) => {
        const td = Buffer.concat([Buffer.from(type), data]), out = Buffer.alloc(td.length + 8);
        out.writeUInt32BE(data.length, 0); td.copy(out, 4); out.writeUInt32BE(crc32(td), td.length + 4);
        return out;
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
function canvas(w, h, colour) {
    const px = Buffer.alloc(w * h * 3);
    const set = (x, y, c) => {
        x = Math.round(x); y = Math.round(y);
        if (x >= 0 && y >= 0 && x < w && y < h) { px[(y * w + x) * 3] = c[0]; px[(y * w + x) * 3 + 1] = c[1]; px[(y * w + x) * 3 + 2] = c[2]; }
    };
    for (let i = 0; i < w * h; i++) set(i % w, Math.floor(i / w), colour);
    const dot = (x, y, c, r) => { for (let dx = -r; dx <= r; dx++) for (let dy = -r; dy <= r; dy++) set(x + dx, y + dy, c); };
    return { w, h, set, dot, png: () => png(w, h, px) };
}
// A seed picture (driver photo, car photo, avatar): a square in a colour taken from its name.
function seedImage(name) {
    const d = crypto.createHash('md5').update(name).digest();
    const c = canvas(96, 96, [d[0], d[1], d[2]]);
    for (let y = 24; y < 72; y++) for (let x = 24; x < 72; x++) c.set(x, y, [255 - d[0], 255 - d[1], 255 - d[2]]);
    return c.png();
}
function decodePolyline(s) {
    const pts = [];
    let i = 0, lat = 0, lng = 0;
    while (i < s.length) {
        for (let k = 0; k < 2; k++) {
            let r = 0, sh = 0, b;
            do { b = s.charCodeAt(i++) - 63; r |= (b & 31) << sh; sh += 5; } while (b >= 32 && i < s.length);
            const d = r & 1 ? ~(r >> 1) : r >> 1;
            if (k === 0) lat += d; else lng += d;
        }
        pts.push([lat / 1e5, lng / 1e5]);
    }
    return pts;
}
// The route picture of a request: its polyline (or the straight line) drawn on a 60:23 canvas.
function routeImage(r) {
    let pts = [];
    try { pts = decodePolyline(r.Route || ''); } catch (e) { pts = []; }
    if (pts.length < 2) pts = [[r.FromLat, r.FromLng], [r.ToLat, r.ToLng]];
    const W = 360, H = 138, c = canvas(W, H, [232, 236, 240]);
    const lats = pts.map((q) => q[0]), lngs = pts.map((q) => q[1]);
    const cLat = (Math.min(...lats) + Math.max(...lats)) / 2, cLng = (Math.min(...lngs) + Math.max(...lngs)) / 2;
    const k = Math.cos(cLat * Math.PI / 180), latSpan = Math.max(...lats) - Math.min(...lats), lngSpan = (Math.max(...lngs) - Math.min(...lngs)) * k;
    const scale = Math.min((W - 24) / Math.max(lngSpan, 1e-9), (H - 24) / Math.max(latSpan, 1e-9));
    const xy = (q) => [W / 2 + (q[1] - cLng) * k * scale, H / 2 - (q[0] - cLat) * scale];
    for (let i = 1; i < pts.length; i++) {
        const [x1, y1] = xy(pts[i - 1]), [x2, y2] = xy(pts[i]), n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1), 1);
        for (let s = 0; s <= n; s++) c.dot(x1 + (x2 - x1) * s / n, y1 + (y2 - y1) * s / n, [40, 40, 40], 1);
    }
    c.dot(...xy(pts[0]), [30, 160, 70], 4);
    c.dot(...xy(pts[pts.length - 1]), [210, 40, 40], 4);
    return c.png();
}

// ---------------------------------------------------------------- users
function newUser(o, trusted) { // trusted: seed data, which may carry a token and the activated flag
    if (!trusted) o = Object.assign({}, o, { token: null, activated: false, profileImage: null });
    const u = {
        Id: nextId('user'), email: str(o.email).toLowerCase(), password: str(o.password), firstName: str(o.firstName),
        lastName: str(o.lastName), phoneCode: str(o.phoneCode), phoneNumber: str(o.phoneNumber), countryCode: str(o.countryCode),
        locale: str(o.locale) || 'en', facebookId: str(o.facebookId) || null, profileImage: o.profileImage || url('seed/avatar.png'),
        token: o.token || hex(16), activated: !!o.activated, activationCode: String(crypto.randomInt(0, 1000000)).padStart(6, '0'),
        resetToken: null, favorites: [], cards: []
    };
    S.users.push(u);
    return u;
}
const userByToken = (t) => (str(t) ? S.users.find((u) => u.token === str(t)) : undefined);
const userByEmail = (e) => S.users.find((u) => u.email === str(e).toLowerCase());
const userJson = (u) => ({ email: u.email, firstName: u.firstName, lastName: u.lastName, phoneCode: u.phoneCode,
    phoneNumber: u.phoneNumber, profileImage: u.profileImage, isActivated: u.activated });
const validPhoneCode = (c) => /^\+\d{1,4}$/.test(c);
const validNewPassword = (a, b) => a.length >= 6 && a.length <= 12 && a === b;

function sendSms(u) {
    const to = u.phoneCode + u.phoneNumber, text = 'Your RideApp activation code is ' + u.activationCode;
    S.sms.push({ to, email: u.email, activationCode: u.activationCode, text, time: Date.now() });
    console.log('[sms] to ' + to + ': ' + text);
}
function sendMail(to, subject, body, link) {
    S.mails.push({ to, subject, body, link: link || null, time: Date.now() });
    console.log('[mail] to ' + to + ': ' + subject + (link ? ' ' + link : ''));
}

// ---------------------------------------------------------------- drivers, requests, responses
const driver = (id) => S.drivers.find((d) => d.Id === Number(id));
const driverName = (d) => d.FirstName + ' ' + d.LastName;
const alias = (d) => d.vehicle.Brand + ' ' + d.vehicle.Model;
const isFav = (u, d) => u.favorites.includes(d.Id);
const busy = (d) => S.requests.some((r) => [1, 2, 5].includes(r.Status) && acceptedDriver(r) === d);
const responsesOf = (r) => S.responses.filter((x) => x.RequestId === r.Id);
const acceptedResponse = (r) => S.responses.find((x) => x.Id === r.AcceptedResponseId);
const acceptedDriver = (r) => { const a = acceptedResponse(r); return a ? driver(a.DriverId) : undefined; };
const activeOf = (u) => { // the rider's latest request unless it was cancelled
    const mine = S.requests.filter((r) => r.UserId === u.Id);
    const last = mine[mine.length - 1];
    return last && last.Status !== 4 ? last : undefined;
};
const paymentCost = (key) => (S.seed.payments[key] || { cost: 0 }).cost;
const paymentAvailable = (key, cc) => {
    const p = S.seed.payments[key];
    return !!p && (!p.countries || p.countries.includes(str(cc).toUpperCase() || S.seed.defaultCountry));
};

function responseJson(x, u) {
    const d = driver(x.DriverId);
    return { Id: x.Id, RequestId: x.RequestId, DriverId: d.Id, NameSurname: driverName(d), Alias: alias(d),
        PlateNumber: d.vehicle.PlateNumber, DriverProfileImage: url(d.Photo), DriverPhoneNumber: d.PhoneNumber,
        ETA: x.ETA, DistanceToUser: x.DistanceToUser, OfferedPrice: x.OfferedPrice, Rating: d.Rating,
        RatingCount: d.RatingCount, IsFavorited: isFav(u, d), WiFi: !!d.vehicle.WiFi,
        LaneExemptionCertificate: !!d.LaneExemptionCertificate, VehicleType: d.VehicleType };
}
function requestJson(r) {
    return { Id: r.Id, RequestToken: r.RequestToken, Status: r.Status, RequestType: r.RequestType,
        FromLat: r.FromLat, FromLng: r.FromLng, ToLat: r.ToLat, ToLng: r.ToLng, FromAddress: r.FromAddress,
        ToAddress: r.ToAddress, EstimatedDistance: r.EstimatedDistance, EstimatedTime: r.EstimatedTime,
        EstimatedPrice: r.EstimatedPrice, Currency: r.Currency, TotalPrice: r.TotalPrice, IsRated: r.IsRated,
        RequestTime: r.RequestTime };
}
// One trip as the history screens read it.
function tripJson(r, u) {
    const d = acceptedDriver(r);
    return { Id: r.Id, RequestToken: r.RequestToken, RequestType: r.RequestType, TripStatus: r.Status,
        RequestTime: r.RequestTime, FromAddress: r.FromAddress, ToAddress: r.ToAddress, TotalPrice: r.TotalPrice,
        Currency: r.Currency, TotalDistance: r.TotalDistance, TotalTripTime: r.TotalTripTime, Point: r.Point,
        Source: String(r.Source || ''),
        DriverId: d.Id, DriverNameSurname: driverName(d), ProfileImage: url(d.Photo), PlateNumber: d.vehicle.PlateNumber,
        Alias: alias(d), IsFavorited: isFav(u, d), routeImage: r.routeImage };
}
const cardJson = (c) => ({ cardId: c.cardId, cardNumber: c.cardNumber, cardAssociation: c.cardAssociation, cardType: c.cardType });
function cardAssociation(n) {
    const p2 = Number(n.slice(0, 2)), p4 = Number(n.slice(0, 4));
    if (n[0] === '4') return 'VISA';
    if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) return 'MASTER_CARD';
    if (p2 === 34 || p2 === 37) return 'AMERICAN_EXPRESS';
    return null;
}

// ---------------------------------------------------------------- socket.io
let io;
function tripUpdate(r) {
    io.to('trip_update_' + r.RequestToken).emit('trip_update', { RequestToken: r.RequestToken, Status: r.Status });
    console.log('[socket] trip_update ' + r.RequestToken + ' Status ' + r.Status);
}
function refresh(r) {
    const u = S.users.find((x) => x.Id === r.UserId);
    if (u) io.to(u.token).emit('refresh', { RequestToken: r.RequestToken });
    console.log('[socket] refresh for request ' + r.RequestToken);
}
function setStatus(r, status) {
    r.Status = status;
    if (status === 2) r.StartedAt = Date.now();
    if (status === 6) {
        r.FinishedAt = Date.now();
        r.TotalDistance = r.EstimatedDistance;
        r.TotalTripTime = Math.max(1, Math.ceil((r.FinishedAt - (r.StartedAt || r.AcceptedAt)) / 60000));
    }
    tripUpdate(r);
}

// ---------------------------------------------------------------- the REST API (/api/<name>)
// Each handler gets the merged parameters (query, form or JSON body); A(...) handlers also get the
// user of the "token" parameter and answer 902 for an unknown one.
const A = (fn) => (p) => { const u = userByToken(p.token); return u ? fn(p, u) : fail(902); };

const API = {
    'user/register': (p) => {
        if (missing(p, ['firstName', 'lastName', 'email', 'phoneCode', 'phoneNumber', 'password'])) return fail(101);
        if (!validPhoneCode(str(p.phoneCode))) return fail(101, 'phoneCode must look like +31');
        const before = userByEmail(p.email);
        if (before && before.activated) return fail(102);
        // "edit phone" on the activation screen registers again: a not yet activated account is replaced
        if (before) S.users.splice(S.users.indexOf(before), 1);
        if (str(p.facebookId) && S.users.some((u) => u.facebookId === str(p.facebookId))) return fail(102, 'Facebook account already registered');
        const u = newUser(p);
        sendSms(u);
        return ok({ token: u.token, user: userJson(u) });
    },
    'user/activate': A((p, u) => {
        if (u.activated) return fail(402);
        if (str(p.code) !== u.activationCode) return fail(301);
        u.activated = true;
        return ok({ success: true });
    }),
    'user/activation-sms': A((p, u) => {
        if (u.activated) return fail(402);
        sendSms(u);
        return ok();
    }),
    'user/login': (p) => {
        if (missing(p, ['email', 'password'])) return fail(101);
        const u = userByEmail(p.email);
        if (!u || u.password !== str(p.password)) return fail(103);
        return ok({ token: u.token, user: userJson(u) });
    },
    'user/login-facebook': (p) => {
        if (missing(p, ['facebookId'])) return fail(101);
        const u = S.users.find((x) => x.facebookId === str(p.facebookId));
        if (!u) return fail(205);
        return ok({ token: u.token, user: userJson(u) });
    },
    'user/forgot-password': (p) => {
        if (missing(p, ['email'])) return fail(101);
        const u = userByEmail(p.email);
        if (!u) return fail(104);
        u.resetToken = hex(16);
        const link = 'tutus://reset?token=' + u.resetToken;
        sendMail(u.email, 'Reset your RideApp password', 'Hello ' + u.firstName + ',\nopen this link on your phone to choose a new password:\n' + link, link);
        return ok();
    },
    'user/reset-password': (p) => {
        if (missing(p, ['resetToken', 'password'])) return fail(101);
        const u = S.users.find((x) => x.resetToken && x.resetToken === str(p.resetToken));
        if (!u) return fail(404, 'reset link unknown or already used');
        if (!validNewPassword(str(p.password), str(p.password))) return fail(502);
        Object.assign(u, { password: str(p.password), resetToken: null, token: hex(16), activated: true });
        return ok({ token: u.token });
    },
    'user/profile': A((p, u) => {
        const trips = S.requests.filter((r) => r.UserId === u.Id && r.Status === 6);
        return ok(Object.assign(userJson(u), { totalTripCount: trips.length,
            totalTripDistance: trips.reduce((s, r) => s + (r.TotalDistance || 0), 0) }));
    }),
    'user/update': A((p, u) => {
        if (missing(p, ['firstName', 'lastName', 'email'])) return fail(101);
        const other = userByEmail(p.email);
        if (other && other !== u) return fail(102);
        if (str(p.phoneCode) && !validPhoneCode(str(p.phoneCode))) return fail(101, 'phoneCode must look like +31');
        Object.assign(u, { firstName: str(p.firstName), lastName: str(p.lastName), email: str(p.email).toLowerCase() });
        if (str(p.phoneCode)) u.phoneCode = str(p.phoneCode);
        if (str(p.phoneNumber)) u.phoneNumber = str(p.phoneNumber);
        return ok({ user: userJson(u) });
    }),
    'user/profile-image': A((p, u) => {
        if (missing(p, ['profileImage'])) return fail(101);
        u.profileImage = str(p.profileImage);
        return ok();
    }),
    'user/password': A((p, u) => {
        if (str(p.oldPassword) !== u.password) return fail(501);
        if (!validNewPassword(str(p.newPassword), str(p.newPassword2))) return fail(502);
        u.password = str(p.newPassword);
        return ok();
    }),

    'drivers/nearby': A((p) => {
        const lat = num(p.lat), lng = num(p.lng);
        if (isNaN(lat) || isNaN(lng)) return fail(101);
        const near = S.drivers.filter((d) => d.Online && !busy(d))
            .map((d) => ({ d, m: metres(lat, lng, d.Lat, d.Lng) }))
            .filter((x) => x.m <= S.seed.rangeMetres).sort((a, b) => a.m - b.m);
        if (!near.length) return fail(3501);
        return ok({ drivers: near.map(({ d, m }) => ({ Id: d.Id, Token: d.Token, Distance: Math.round(m),
            LastLatitude: d.Lat, LastLongitude: d.Lng, Bearing: d.Bearing, ETA: etaSeconds(m) })) });
    }),
    'price/estimate': A((p) => {
        const m = num(p.distance), s = num(p.duration);
        if (isNaN(m) || isNaN(s) || m < 0 || s < 0) return fail(101);
        const t = tariffFor(p.countryCode);
        return ok({ estimatedPrice: round2(Math.max(t.minimum, t.base + t.perKm * m / 1000 + t.perMinute * s / 60)),
            currency: t.currency, currencyCode: t.currencyCode });
    }),

    'request/create': A((p, u) => {
        const f = ['FromLat', 'FromLng', 'ToLat', 'ToLng'].map((k) => num(p[k]));
        if (f.some(isNaN)) return fail(101);
        const cur = activeOf(u);
        if (cur && [1, 2, 5].includes(cur.Status)) return fail(101, 'a trip is already under way');
        if (cur && cur.Status === 0) { cur.Status = 4; refresh(cur); }
        const t = tariffFor(p.CountryCode), dist = num(p.EstimatedDistance), time = num(p.EstimatedTime), price = num(p.EstimatedPrice);
        const r = { Id: nextId('request'), RequestToken: hex(12), UserId: u.Id, Status: 0, RequestType: 1,
            FromLat: f[0], FromLng: f[1], ToLat: f[2], ToLng: f[3], FromAddress: str(p.FromAddress) || '-', ToAddress: str(p.ToAddress) || '-',
            CountryCode: str(p.CountryCode).toUpperCase() || S.seed.defaultCountry, Currency: t.currency,
            EstimatedDistance: isNaN(dist) ? Math.round(metres(...f)) : Math.round(dist),
            EstimatedTime: isNaN(time) ? etaSeconds(metres(...f)) : Math.round(time),
            EstimatedPrice: isNaN(price) ? 0 : round2(price), Route: str(p.Route), RequestTime: Date.now(),
            AcceptedResponseId: null, Source: null, TotalPrice: 0, IsRated: false, Point: 0,
            TotalDistance: 0, TotalTripTime: 0, CancelReasonId: null };
        if (!r.EstimatedPrice) r.EstimatedPrice = round2(Math.max(t.minimum, t.base + t.perKm * r.EstimatedDistance / 1000 + t.perMinute * r.EstimatedTime / 60));
        S.storage.set('routes/' + r.RequestToken + '.png', { type: 'image/png', body: routeImage(r) });
        r.routeImage = url('routes/' + r.RequestToken + '.png');
        S.requests.push(r);
        return ok({ RequestToken: r.RequestToken, Id: r.Id });
    }),
    'request/active': A((p, u) => {
        const r = activeOf(u);
        if (!r) return ok();
        const out = ok({ request: requestJson(r), responses: responsesOf(r).map((x) => responseJson(x, u)) });
        const a = acceptedResponse(r);
        if (a) {
            const d = driver(a.DriverId);
            out.activeResponse = responseJson(a, u);
            out.vehicleInfo = { Lat: d.Lat, Lng: d.Lng, Bearing: d.Bearing };
        }
        return out;
    }),
    'request/cancel': A((p, u) => {
        const r = activeOf(u);
        if (!r || r.Status !== 0) return fail(701);
        r.Status = 4;
        r.CancelledAt = Date.now();
        tripUpdate(r);
        return ok();
    }),
    'request/by-token': A((p, u) => {
        const r = S.requests.find((x) => x.UserId === u.Id && x.RequestToken === str(p.requestToken));
        if (!r) return fail(404);
        const d = acceptedDriver(r);
        return ok({ request: Object.assign(requestJson(r), { routeImage: r.routeImage, Source: String(r.Source || ''),
            DriverId: d ? d.Id : 0, DriverNameSurname: d ? driverName(d) : '-', DriverProfileImage: d ? url(d.Photo) : '',
            PlateNumber: d ? d.vehicle.PlateNumber : '-', Alias: d ? alias(d) : '-' }) });
    }),
    'request/cancel-reasons': A(() => ok({ reasons: S.seed.cancelReasons })),
    'request/cancel-trip': A((p, u) => {
        const r = S.requests.find((x) => x.UserId === u.Id && x.RequestToken === str(p.requestToken));
        if (!r || ![0, 1].includes(r.Status)) return fail(701); // not once the taxi has arrived (5) or the ride is under way (2)
        if (isNaN(num(p.reasonId))) return fail(101);
        const reason = S.seed.cancelReasons.find((x) => x.Id === num(p.reasonId) && x.Active);
        if (!reason) return fail(404, 'unknown cancel reason');
        Object.assign(r, { Status: 4, CancelReasonId: reason.Id, CancelledAt: Date.now(), TotalPrice: 0 }); // free before pick-up
        tripUpdate(r);
        return ok();
    }),

    'payment/methods': A((p, u) => {
        const x = S.responses.find((y) => y.Id === num(p.responseId));
        const r = (x && S.requests.find((y) => y.Id === x.RequestId && y.UserId === u.Id)) || activeOf(u);
        const cc = r ? r.CountryCode : S.seed.defaultCountry;
        const opt = (k) => ({ isAvailable: paymentAvailable(k, cc), cost: paymentCost(k) });
        return ok({ currency: tariffFor(cc).currency,
            creditCards: paymentAvailable('card', cc) ? u.cards.map((c) => Object.assign(cardJson(c), { cost: paymentCost('card') })) : [],
            paypal: opt('paypal'), cash: opt('cash'), ideal: opt('ideal') });
    }),
    'payment/pay': A((p, u) => {
        const found = offerToAccept(p, u);
        if (found.code) return found;
        const { r, x } = found, source = num(p.paymentId), key = SOURCES[source];
        if (!key || key === 'ideal') return fail(101, 'paymentId must be 1 (PayPal), 2 (card) or 3 (cash)');
        if (!paymentAvailable(key, r.CountryCode)) return fail(404, key + ' is not offered here');
        if (key !== 'cash') return fail(602); // card and PayPal: a billing stand-in answers unpaid
        Object.assign(r, { AcceptedResponseId: x.Id, Source: source,
            TotalPrice: round2(x.OfferedPrice + paymentCost(key)), AcceptedAt: Date.now() });
        setStatus(r, 1);
        refresh(r);
        return ok({ RequestToken: r.RequestToken });
    }),
    'payment/ideal': A((p, u) => {
        const found = offerToAccept(p, u);
        if (found.code) return found;
        if (!paymentAvailable('ideal', found.r.CountryCode)) return fail(404, 'iDeal is not offered here');
        const pay = { id: nextId('ideal'), RequestId: found.r.Id, ResponseId: found.x.Id,
            amount: round2(found.x.OfferedPrice + paymentCost('ideal')), currency: found.r.Currency, paid: false };
        S.idealPayments.push(pay);
        return ok({ status: 1, paymentUrl: PUBLIC_URL + '/billing/ideal/' + pay.id });
    }),

    'driver/detail': A((p, u) => {
        const x = S.responses.find((y) => y.Id === num(p.responseId));
        if (!x || !S.requests.some((r) => r.Id === x.RequestId && r.UserId === u.Id)) return fail(404);
        const d = driver(x.DriverId), v = Object.assign({}, d.vehicle);
        return ok({ response: Object.assign(responseJson(x, u), { VehicleLat: d.Lat, VehicleLng: d.Lng }),
            vehicle: v, vehicleGallery: d.gallery.map(url),
            reviews: d.reviews.slice().sort((a, b) => b.ReviewDate - a.ReviewDate) });
    }),
    'favorites/add': A((p, u) => {
        const d = driver(p.driverId);
        if (!d) return fail(404);
        if (!u.favorites.includes(d.Id)) u.favorites.push(d.Id);
        return ok();
    }),
    'favorites/remove': A((p, u) => {
        const d = driver(p.driverId);
        if (!d) return fail(404);
        u.favorites = u.favorites.filter((id) => id !== d.Id);
        return ok();
    }),
    'trip/rate': A((p, u) => {
        const r = S.requests.find((x) => x.UserId === u.Id && x.RequestToken === str(p.requestToken));
        if (!r || r.Status !== 6 || r.IsRated) return fail(404, 'no unrated finished trip with that token');
        const point = num(p.rating);
        if (point !== -1 && !(point >= 1 && point <= 5)) return fail(101, 'rating must be 1-5, or -1 to close without rating');
        r.IsRated = true;
        if (point === -1) return ok();
        r.Point = Math.round(point);
        const d = acceptedDriver(r);
        d.Rating = round2((d.Rating * d.RatingCount + r.Point) / (d.RatingCount + 1));
        d.RatingCount++;
        if (str(p.comment)) d.reviews.push({ Review: str(p.comment), Point: r.Point, ReviewDate: Date.now(),
            ClientNameSurname: bool(p.anonymous) ? 'Anonymous' : u.firstName + ' ' + u.lastName.charAt(0) + '.' });
        return ok();
    }),

    'trips': A((p, u) => ok({ trips: S.requests.filter((r) => r.UserId === u.Id && r.AcceptedResponseId && [4, 6].includes(r.Status))
        .reverse().map((r) => tripJson(r, u)) })),
    'trips/detail': A((p, u) => {
        const r = S.requests.find((x) => x.UserId === u.Id && x.Id === num(p.tripId) && x.AcceptedResponseId);
        return r ? ok({ trip: tripJson(r, u) }) : fail(404);
    }),
    'trips/resend-mail': A((p, u) => {
        const r = S.requests.find((x) => x.UserId === u.Id && x.Id === num(p.tripId) && x.Status === 6);
        if (!r) return fail(404);
        const t = tripJson(r, u);
        sendMail(u.email, 'Your RideApp trip of ' + new Date(t.RequestTime).toISOString().slice(0, 10),
            [t.FromAddress + ' -> ' + t.ToAddress, 'Driver: ' + t.DriverNameSurname + ' (' + t.PlateNumber + ')',
                'Distance: ' + t.TotalDistance / 1000 + ' km, time: ' + t.TotalTripTime + ' min',
                'Price: ' + t.TotalPrice + ' ' + t.Currency + ' (' + SOURCES[r.Source] + ')'].join('\n'));
        return ok();
    }),
    'support/ticket': A((p, u) => {
        if (missing(p, ['comment', 'topic'])) return fail(101);
        const topic = num(p.topic), tripId = num(p.tripId) || 0;
        if (![1, 2, 3, 4].includes(topic)) return fail(101, 'topic must be 1-4');
        if (tripId && !S.requests.some((r) => r.UserId === u.Id && r.Id === tripId)) return fail(404);
        const t = { ticketId: nextId('ticket'), email: u.email, tripId, topic, comment: str(p.comment), time: Date.now() };
        S.tickets.push(t);
        console.log('[support] ticket ' + t.ticketId + ' from ' + u.email + ' topic ' + topic + ' trip ' + tripId);
        return ok({ ticketId: t.ticketId });
    }),
    'help': (p) => { // answers a JSON array
        const topic = S.seed.help[str(p.topic)];
        if (!topic) return [];
        const lang = topic[str(p.locale).toLowerCase().slice(0, 2)] ? str(p.locale).toLowerCase().slice(0, 2) : 'en';
        return topic[lang].map((e) => ({ Title: e.Title, Detail: e.Detail, Subject: Number(p.topic) }));
    },

    'cards': A((p, u) => ok({ cards: u.cards.map(cardJson) })),
    'cards/add': A((p, u) => {
        if (missing(p, ['cardNumber', 'expireMonth', 'expireYear', 'cvc'])) return fail(101);
        const n = str(p.cardNumber).replace(/[\s-]/g, ''), assoc = cardAssociation(n);
        if (!/^\d{12,19}$/.test(n) || !assoc) return fail(601);
        const c = { cardId: nextId('card'), cardNumber: '**** **** **** ' + n.slice(-4), cardAssociation: assoc, cardType: 'CREDIT_CARD' };
        u.cards.push(c);
        return ok({ cardId: c.cardId });
    }),
    'cards/remove': A((p, u) => {
        const c = u.cards.find((x) => x.cardId === num(p.cardId));
        if (!c) return fail(404);
        u.cards = u.cards.filter((x) => x !== c);
        return ok();
    })
};

// The rider's request whose offer p.responseId is, while it still waits for an accepted offer.
function offerToAccept(p, u) {
    const x = S.responses.find((y) => y.Id === num(p.responseId));
    const r = x && S.requests.find((y) => y.Id === x.RequestId && y.UserId === u.Id);
    if (!r) return fail(404, 'unknown offer');
    if (r.Status !== 0) return fail(701, 'the request no longer waits for offers');
    if (!(x.OfferedPrice > 0)) return fail(404, 'the driver has not made a price yet');
    return { r, x };
}

// ---------------------------------------------------------------- the control API (/control/<name>)
function findRequest(p) {
    if (str(p.requestToken)) return S.requests.find((r) => r.RequestToken === str(p.requestToken));
    const u = str(p.email) ? userByEmail(p.email) : userByToken(p.token);
    return u && activeOf(u);
}
const CONTROL = {
    // The next call of an API route goes wrong: 'drop' breaks the connection before any answer,
    // 'json' and 'text' answer HTTP 500 with a JSON or a plain-text body, 'slow' answers a second late.
    'fail': (p) => { S.failNext[str(p.route)] = str(p.as); return ok(); },
    'sms': (p) => {
        const m = S.sms.filter((x) => x.email === str(p.email).toLowerCase()).pop();
        return m ? ok(m) : fail(404);
    },
    'mail': (p) => {
        const m = S.mails.filter((x) => x.to === str(p.email).toLowerCase()).pop();
        return m ? ok(m) : fail(404);
    },
    'request': (p) => {
        const r = findRequest(p);
        return r ? ok({ request: Object.assign(requestJson(r), { AcceptedResponseId: r.AcceptedResponseId, Source: r.Source }),
            responses: responsesOf(r) }) : fail(701);
    },
    'tickets': (p) => ok({ tickets: S.tickets.filter((t) => !str(p.email) || t.email === str(p.email).toLowerCase()) }),
    'offer': (p) => {
        const r = findRequest(p);
        if (!r || r.Status !== 0) return fail(701);
        const price = num(p.price);
        if (isNaN(price) || price < 0) return fail(101, 'price missing');
        const taken = responsesOf(r).map((x) => x.DriverId);
        let d = driver(p.driverId);
        if (!d && !str(p.driverId)) { // the nearest free driver that has not answered yet
            d = S.drivers.filter((y) => y.Online && !busy(y) && !taken.includes(y.Id))
                .sort((a, b) => metres(r.FromLat, r.FromLng, a.Lat, a.Lng) - metres(r.FromLat, r.FromLng, b.Lat, b.Lng))[0];
        }
        if (!d) return fail(404, 'no such free driver');
        if (busy(d)) return fail(404, 'the driver is on another trip');
        const m = Math.round(metres(r.FromLat, r.FromLng, d.Lat, d.Lng));
        let x = responsesOf(r).find((y) => y.DriverId === d.Id);
        if (!x) S.responses.push(x = { Id: nextId('response'), RequestId: r.Id, DriverId: d.Id });
        Object.assign(x, { OfferedPrice: round2(price), DistanceToUser: m, ETA: etaSeconds(m) });
        refresh(r);
        return ok({ responseId: x.Id, driverId: d.Id, RequestToken: r.RequestToken });
    },
    'move': (p) => {
        const d = driver(p.driverId), lat = num(p.lat), lng = num(p.lng);
        if (!d) return fail(404);
        if (isNaN(lat) || isNaN(lng)) return fail(101);
        const b = isNaN(num(p.bearing)) ? (lat === d.Lat && lng === d.Lng ? d.Bearing : bearing(d.Lat, d.Lng, lat, lng)) : num(p.bearing);
        Object.assign(d, { Lat: lat, Lng: lng, Bearing: Math.round(b) });
        const rooms = ['vehicle_location_' + d.Token];
        const trip = S.requests.find((r) => [1, 2, 5].includes(r.Status) && acceptedDriver(r) === d);
        if (trip) rooms.push('trip_update_' + trip.RequestToken);
        const payload = { token: d.Token, latitude: lat, longitude: lng, bearing: d.Bearing };
        io.to(rooms).emit('location_update', payload);
        console.log('[socket] location_update to ' + rooms.join(', '));
        return ok(payload);
    },
    'status': (p) => {
        const r = findRequest(p), status = num(p.status);
        if (!r) return fail(701);
        if (![2, 5, 6].includes(status)) return fail(101, 'status must be 2, 5 or 6');
        if (TRIP_ORDER.indexOf(r.Status) < 0 || TRIP_ORDER.indexOf(status) <= TRIP_ORDER.indexOf(r.Status)) {
            return fail(701, 'cannot go from status ' + r.Status + ' to ' + status);
        }
        setStatus(r, status);
        return ok({ RequestToken: r.RequestToken, Status: r.Status });
    }
};

// ---------------------------------------------------------------- HTTP plumbing
function params(req, body, query) {
    const p = Object.fromEntries(query);
    const type = req.headers['content-type'] || '';
    if (body.length && type.includes('json')) Object.assign(p, JSON.parse(body.toString('utf8')));
    else if (body.length && type.includes('x-www-form-urlencoded')) Object.assign(p, Object.fromEntries(new URLSearchParams(body.toString('utf8'))));
    return p;
}
function send(res, status, type, body) {
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
    res.end(body);
}
function idealPage(id) {
    const pay = S.idealPayments.find((x) => x.id === id);
    if (!pay) return null;
    return '<!DOCTYPE html><html><head><meta charset="utf-8"><title>iDEAL</title></head><body>' +
        '<h1>iDEAL payment</h1><p>Amount: ' + pay.amount + ' ' + pay.currency + '</p>' +
        '<p id="status">Status: <b>unpaid</b></p>' +
        '<p>This is a stand-in: the bank is not part of this build, so the payment is never completed.</p>' +
        '<p><a href="tutus://payment-canceled">Back to the app</a></p></body></html>';
}

function handle(req, res, body) {
    const u = new URL(req.url, 'http://localhost');
    const parts = u.pathname.split('/').filter(Boolean);
    let p;
    try { p = params(req, body, u.searchParams); } catch (e) { return send(res, 400, 'application/json', JSON.stringify(fail(101, 'bad body'))); }

    if (parts[0] === 'storage' && parts.length > 1) {
        const key = parts.slice(1).map(decodeURIComponent).join('/');
        if (req.method === 'PUT') {
            S.storage.set(key, { type: req.headers['content-type'] || 'application/octet-stream', body });
            return send(res, 200, 'application/json', JSON.stringify(ok({ url: url(key) })));
        }
        let f = S.storage.get(key);
        if (!f && /^seed\/.+\.png$/.test(key)) S.storage.set(key, f = { type: 'image/png', body: seedImage(key) });
        return f ? send(res, 200, f.type, f.body) : send(res, 404, 'text/plain', 'not found');
    }
    if (parts[0] === 'billing' && parts[1] === 'ideal') {
        const page = idealPage(Number(parts[2]));
        return page ? send(res, 200, 'text/html; charset=utf-8', page) : send(res, 404, 'text/plain', 'not found');
    }
    const route = parts.slice(1).join('/');
    const failAs = parts[0] === 'api' && S.failNext[route];
    if (failAs) {
        delete S.failNext[route];
        if (failAs === 'slow') return setTimeout(() => handle(req, res, body), 1000);
        if (failAs === 'drop') { // bytes that are no TLS record, on the connection under TLS: a broken link, not retried
            res.socket._parent.write('not a TLS record\r\n');
            return res.socket._parent.destroy();
        }
        return failAs === 'json' ? send(res, 500, 'application/json', JSON.stringify(fail(500, 'server error')))
            : send(res, 500, 'text/plain', 'server error');
    }
    const table = parts[0] === 'api' ? API : parts[0] === 'control' ? CONTROL : null;
    const fn = table && table[route];
    if (!fn) return send(res, 404, 'application/json', JSON.stringify(fail(404, 'no such route')));
    const out = fn(p);
    res.apiCode = out.code;
    return send(res, 200, 'application/json; charset=utf-8', JSON.stringify(out));
}

function start() {
    reset();
    const server = https.createServer(TLS, (req, res) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => {
            try { handle(req, res, Buffer.concat(chunks)); } catch (e) {
                console.error(e);
                if (!res.headersSent) send(res, 500, 'application/json', JSON.stringify(fail(500, String(e.message))));
            }
            console.log(new Date().toISOString().slice(11, 23) + ' ' + req.method + ' ' + req.url.split('?')[0] + ' ' + res.statusCode +
                (res.apiCode !== undefined ? ' code ' + res.apiCode : ''));
        });
    });
    server.listen(PORT, HOST, () => console.log('API on port ' + PORT + ' (public address ' + PUBLIC_URL + ')'));

    const socketServer = https.createServer(TLS);
    io = new Server(socketServer, { cors: { origin: '*' } });
    socketServer.listen(SOCKET_PORT, HOST);
    io.on('connection', (socket) => {
        console.log('[socket] connect ' + socket.id);
        socket.on('join', (room) => { socket.join(String(room)); console.log('[socket] ' + socket.id + ' join ' + room); });
        socket.on('leave', (room) => { socket.leave(String(room)); console.log('[socket] ' + socket.id + ' leave ' + room); });
        socket.on('disconnect', () => console.log('[socket] disconnect ' + socket.id));
    });
    console.log('socket.io on port ' + SOCKET_PORT);
    const stop = () => { io.close(); server.close(); socketServer.close(); process.exit(0); };
    process.on('SIGTERM', stop);
    process.on('SIGINT', stop);
}

start();
