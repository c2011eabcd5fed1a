#!/usr/bin/env python3
"""Stand-in for HelyTV's outside servers, for runs on this machine (Python 3 standard library only).

One HTTP server on 127.0.0.1 stands in for:
  - the content API (HelyTvApiService): /matches, /streams?match_id=, /channels, /config, /chat-config,
    served from the JSON files of a data folder (default: stubs/data);
  - the chat WebSocket server (LiveChatManager): ws://127.0.0.1:PORT/chat, rooms by matchId;
  - the GIF search API (GiphyService): /gifs/trending, /gifs/search?q=, over stubs/gifs.json;
  - the country lookup (CountryDetector, plain-HTTP endpoint /json/ reached as an HTTP proxy):
    the client's address looked up in stubs/countries.json;
  - media: /media/<file> from stubs/media (team logos, test HLS and DASH manifests without their
    segments, a web player page, GIFs, a stand-in update package).
In the data files, {{host}} becomes 127.0.0.1:PORT and {{now+90m}} / {{now-30m}} an ISO time
relative to now, so the sample always has live and upcoming matches.

usage: python3 stubs/server.py [--port 8765] [--data DIR] [--admin-code CODE] [--room-capacity N]
"""
import argparse, base64, datetime, hashlib, json, os, random, re, socket, struct, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
WS_GUID = '258EAFA5-E914-47DA-95CA-C5AB0DC85B11'
MENTION = re.compile(r'@([A-Za-z0-9_]+)')


def now_ms():
    return int(time.time() * 1000)


def expand(text, host):
    def when(m):
        sign, n, unit = m.group(1), int(m.group(2)), m.group(3)
        delta = datetime.timedelta(minutes=n) if unit == 'm' else datetime.timedelta(hours=n)
        t = datetime.datetime.now(datetime.timezone.utc) + (delta if sign == '+' else -delta)
        return t.replace(microsecond=0).isoformat().replace('+00:00', 'Z')
    return re.sub(r'\{\{now([+-])(\d+)([mh])\}\}', when, text.replace('{{host}}', host))


class Client:
    def __init__(self, sock, room, user_id, device_id, ip):
        self.sock, self.room, self.user_id, self.device_id, self.ip = sock, room, user_id, device_id, ip
        self.username, self.is_admin, self.last_msg = 'Viewer', False, 0
        self.lock = threading.Lock()

    def send(self, obj):
        data = json.dumps(obj).encode()
        header = bytes([0x81])
        n = len(data)
        header += bytes([n]) if n < 126 else (bytes([126]) + struct.pack('>H', n) if n < 65536 else bytes([127]) + struct.pack('>Q', n))
        try:
            with self.lock:
                self.sock.sendall(header + data)
        except OSError:
            pass

    def matches(self, target):
        t = (target or '').strip().lower()
        return t and t in (self.user_id.lower(), self.username.lower(), self.ip)


class Room:
    def __init__(self):
        self.clients, self.history, self.mod_log = [], [], []
        self.pinned, self.slowmode_ms = None, 0
        self.bans, self.mods, self.timeouts = set(), set(), {}

    def broadcast(self, obj, skip=None):
        for c in list(self.clients):
            if c is not skip:
                c.send(obj)

    def is_mod(self, c):
        return any(c.matches(m) for m in self.mods)


class Chat:
    def __init__(self, admin_code, capacity):
        self.admin_code, self.capacity = admin_code, capacity
        self.rooms, self.lock = {}, threading.Lock()

    def join(self, client):
        room = client.room
        room.clients.append(client)
        client.send({'type': 'history', 'data': room.history[-50:]})
        if room.pinned:
            client.send({'type': 'pin', 'data': room.pinned})
        if room.slowmode_ms:
            client.send({'type': 'slowmode', 'ms': room.slowmode_ms})
        room.broadcast({'type': 'count', 'count': len(room.clients)})

    def leave(self, client):
        with self.lock:
            if client in client.room.clients:
                client.room.clients.remove(client)
            client.room.broadcast({'type': 'count', 'count': len(client.room.clients)})

    def handle(self, c, frame):
        room, kind = c.room, frame.get('type')
        with self.lock:
            if kind == 'nick':
                name = str(frame.get('username', '')).strip()
                if any(o is not c and o.username.lower() == name.lower() for o in room.clients):
                    c.username = f'{name}_{random.randint(10, 99)}'
                    c.send({'type': 'nick_taken', 'suggested': c.username})
                elif name:
                    c.username = name
            elif kind == 'auth':
                ok = bool(self.admin_code) and str(frame.get('code', '')).strip() == self.admin_code
                c.is_admin = ok
                c.send({'type': 'auth', 'success': ok, 'key': self.admin_code if ok else ''})
                if ok:
                    c.send({'type': 'mod_log', 'entries': room.mod_log[:200]})
            elif kind == 'msg':  # a 'gif' frame is followed by the [gif:id:url] message that carries it
                self.chat(c, frame)
            elif kind == 'admin_action':
                self.admin(c, frame)

    def refused(self, c):
        if any(c.matches(b) for b in c.room.bans):
            return 'You are banned from this chat.'
        until = max((u for t, u in c.room.timeouts.items() if c.matches(t)), default=0)
        if until > now_ms():
            return f'You are timed out for {max(1, (until - now_ms()) // 60000)} more minute(s).'
        privileged = c.is_admin or c.room.is_mod(c)
        if not privileged and c.room.slowmode_ms and now_ms() - c.last_msg < c.room.slowmode_ms:
            return f'Slow mode is on: one message every {c.room.slowmode_ms // 1000}s.'
        return None

    def chat(self, c, frame):
        text = str(frame.get('text', ''))
        if text.strip().lower().startswith('/admin'):
            return  # the auth frame sent beside it carries the code
        reason = self.refused(c)
        if reason:
            c.send({'type': 'system', 'text': reason})
            return
        c.last_msg = now_ms()
        msg = {'id': frame.get('id') or f'msg_{now_ms()}', 'userId': c.user_id, 'username': c.username, 'text': text,
               'isAdmin': c.is_admin, 'isMod': c.room.is_mod(c), 'timestamp': frame.get('timestamp', now_ms()),
               'mentions': MENTION.findall(text)}
        if isinstance(frame.get('replyTo'), dict):
            msg['replyTo'] = frame['replyTo']
        c.room.history = (c.room.history + [msg])[-200:]
        c.room.broadcast({'type': 'msg', 'data': msg})

    def admin(self, c, frame):
        room, action = c.room, frame.get('action')
        admin_only = action in ('mod', 'unmod')
        if not (c.is_admin or (room.is_mod(c) and not admin_only)):
            c.send({'type': 'system', 'text': 'Moderator privileges required.'})
            return
        target = str(frame.get('targetUserId', '')).strip()
        value = ''
        if action == 'pin':
            data = frame.get('data') if isinstance(frame.get('data'), dict) else {
                'id': None, 'username': c.username, 'text': frame.get('text', ''), 'isAdmin': c.is_admin,
                'isMod': room.is_mod(c), 'timestamp': now_ms()}
            room.pinned = data
            room.broadcast({'type': 'pin', 'data': data})
            value = str(data.get('text', ''))
        elif action == 'unpin':
            room.pinned = None
            room.broadcast({'type': 'unpin'})
        elif action == 'delete':
            room.history = [m for m in room.history if m['id'] != frame.get('msgId')]
            room.broadcast({'type': 'delete', 'msgId': frame.get('msgId', '')})
        elif action in ('clear', 'clearchat'):
            room.history = []
            room.broadcast({'type': 'clear'})
        elif action == 'slowmode':
            room.slowmode_ms = max(0, min(60, int(frame.get('seconds', 0)))) * 1000
            room.broadcast({'type': 'slowmode', 'ms': room.slowmode_ms})
            value = str(room.slowmode_ms)
        elif action == 'timeout':
            minutes = int(frame.get('duration', 5))
            room.timeouts[target] = now_ms() + minutes * 60000
            self.notify(room, target, f'You have been timed out for {minutes} minute(s).')
            value = str(minutes)
        elif action == 'ban':
            room.bans.add(target)
            self.notify(room, target, 'You have been banned from this chat.')
        elif action == 'unban':
            gone = self.identities(room, target)
            room.bans = {b for b in room.bans if b.lower() not in gone}
            room.timeouts = {t: u for t, u in room.timeouts.items() if t.lower() not in gone}
        elif action in ('mod', 'unmod'):
            (room.mods.add if action == 'mod' else room.mods.discard)(target)
            for o in room.clients:
                if o.matches(target):
                    o.send({'type': 'mod_granted' if action == 'mod' else 'mod_revoked'})
        else:
            return
        entry = {'at': now_ms(), 'by': c.username, 'action': action, 'target': target, 'reason': '',
                 'msgId': str(frame.get('msgId', '')), 'value': value}
        room.mod_log.insert(0, entry)
        for o in room.clients:
            if o.is_admin:
                o.send({'type': 'mod_log_entry', 'entry': entry})

    @staticmethod
    def identities(room, target):
        # a ban or timeout may have been made by the user's id, name or IP: unban finds it by any of them
        t = target.lower()
        ids = {t}
        for o in room.clients:
            if o.matches(t):
                ids |= {o.user_id.lower(), o.username.lower(), o.ip}
        for m in room.history:
            if t in (str(m.get('userId', '')).lower(), str(m.get('username', '')).lower()):
                ids |= {str(m.get('userId', '')).lower(), str(m.get('username', '')).lower()}
        return ids

    @staticmethod
    def notify(room, target, text):
        for o in room.clients:
            if o.matches(target):
                o.send({'type': 'system', 'text': text})


def read_frame(sock):
    def exact(n):
        buf = b''
        while len(buf) < n:
            part = sock.recv(n - len(buf))
            if not part:
                raise ConnectionError('closed')
            buf += part
        return buf
    b1, b2 = exact(2)
    opcode, n = b1 & 0x0F, b2 & 0x7F
    if n == 126:
        n = struct.unpack('>H', exact(2))[0]
    elif n == 127:
        n = struct.unpack('>Q', exact(8))[0]
    mask = exact(4) if b2 & 0x80 else b'\0\0\0\0'
    data = bytes(b ^ mask[i % 4] for i, b in enumerate(exact(n)))
    return opcode, data


def close_frame(code, reason):
    payload = struct.pack('>H', code) + reason.encode()
    return bytes([0x88, len(payload)]) + payload


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        if self.server.verbose:
            super().log_message(fmt, *args)

    def reply(self, code, body, ctype='application/json'):
        data = body if isinstance(body, bytes) else body.encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def data_file(self, name):
        # a data folder may hold only some files: the others come from the default sample
        path = os.path.join(self.server.data_dir, name)
        with open(path if os.path.isfile(path) else os.path.join(HERE, 'data', name), encoding='utf-8') as f:
            return expand(f.read(), self.server.host)

    def do_GET(self):
        url = urlsplit(self.path)  # absolute URIs arrive when the app uses this server as its HTTP proxy
        path, query = url.path.rstrip('/') or '/', parse_qs(url.query)
        if path.startswith('/chat') and self.headers.get('Upgrade', '').lower() == 'websocket':
            return self.websocket(query)
        routes = {'/matches': 'matches.json', '/channels': 'channels.json', '/config': 'config.json',
                  '/chat-config': 'chat-config.json'}
        if path in routes:
            return self.reply(200, self.data_file(routes[path]))
        if path == '/streams':
            streams = json.loads(self.data_file('streams.json'))
            match_id = query.get('match_id', [None])[0]
            return self.reply(200, json.dumps([s for s in streams if match_id is None or s.get('Match_ID') == match_id]))
        if path in ('/gifs/trending', '/gifs/search'):
            return self.reply(200, json.dumps({'data': self.gifs(query.get('q', [''])[0])}))
        if path == '/json':
            table = json.load(open(os.path.join(HERE, 'countries.json')))
            return self.reply(200, json.dumps({'countryCode': table.get(self.client_address[0], table.get('default', ''))}))
        if path.startswith('/media/'):
            file = os.path.join(HERE, 'media', os.path.basename(path))
            if os.path.isfile(file):
                ctype = {'.png': 'image/png', '.gif': 'image/gif', '.m3u8': 'application/vnd.apple.mpegurl',
                         '.apk': 'application/vnd.android.package-archive'}.get(os.path.splitext(file)[1], 'application/octet-stream')
                with open(file, 'rb') as f:
                    return self.reply(200, f.read(), ctype)
        self.reply(404, json.dumps({'error': 'not found'}))

    def gifs(self, q):
        catalogue = json.load(open(os.path.join(HERE, 'gifs.json')))
        words = q.lower().split()
        hits = [g for g in catalogue if all(w in (g['title'] + ' ' + ' '.join(g['tags'])).lower() for w in words)]
        base = f'http://{self.server.host}/media/'
        return [{'id': g['id'], 'title': g['title'], 'images': {
            'fixed_height_small': {'url': base + g['file']}, 'downsized_medium': {'url': base + g['file']}}} for g in hits[:24]]

    def websocket(self, query):
        key = self.headers.get('Sec-WebSocket-Key', '')
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        self.send_response(101)
        self.send_header('Upgrade', 'websocket')
        self.send_header('Connection', 'Upgrade')
        self.send_header('Sec-WebSocket-Accept', accept)
        self.end_headers()
        self.wfile.flush()
        sock, chat = self.connection, self.server.chat
        room_id = query.get('matchId', ['general'])[0]
        with chat.lock:
            room = chat.rooms.setdefault(room_id, Room())
            if chat.capacity and len(room.clients) >= chat.capacity:
                sock.sendall(close_frame(4001, 'server_full'))
                self.close_connection = True
                return
            client = Client(sock, room, query.get('userId', [''])[0], query.get('deviceId', [''])[0], self.client_address[0])
            chat.join(client)
        try:
            while True:
                opcode, data = read_frame(sock)
                if opcode == 0x8:
                    sock.sendall(close_frame(1000, ''))
                    break
                if opcode == 0x9:
                    with client.lock:
                        sock.sendall(bytes([0x8A, len(data)]) + data)
                elif opcode == 0x1:
                    try:
                        frame = json.loads(data.decode())
                    except ValueError:
                        continue
                    if isinstance(frame, dict):
                        chat.handle(client, frame)
        except (ConnectionError, OSError):
            pass
        finally:
            chat.leave(client)
            self.close_connection = True


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=8765)
    ap.add_argument('--data', default=os.path.join(HERE, 'data'))
    ap.add_argument('--admin-code', default='')
    ap.add_argument('--room-capacity', type=int, default=0)
    ap.add_argument('--verbose', action='store_true')
    args = ap.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    server.host, server.data_dir, server.verbose = f'127.0.0.1:{args.port}', args.data, args.verbose
    server.chat = Chat(args.admin_code, args.room_capacity)
    print(f'stub server on http://127.0.0.1:{args.port} (data: {args.data})', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
