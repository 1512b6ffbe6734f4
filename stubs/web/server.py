# Stand-in for the web hosts the app reaches: the video site's media, thumbnail and caption hosts, the
# search-suggestion service (/complete/search), LRCLIB (/api/search), SponsorBlock (/api/skipSegments)
# and the GitHub releases API that youtubedl-android's updater reads (/repos/yt-dlp/<repo>/releases/latest).
# Every reply is computed from the request and the catalog (stubs/ytdlp/yt_dlp/catalog.json).
# Usage: python3 server.py [port]   (port also from env TRILOX_WEB_PORT; default 18765; 0 = any free port)
# Prints "READY <port>" on stdout once listening.
import datetime, hashlib, io, json, math, os, re, struct, sys, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PKG = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), 'ytdlp')
sys.dont_write_bytecode = True
sys.path.insert(0, PKG)
import yt_dlp as Y  # noqa: E402  (the yt-dlp stand-in: catalog, search and lyric timing)

REPOS = {'yt-dlp': '', 'yt-dlp-nightly-builds': '.000100', 'yt-dlp-master-builds': '.000200'}
CACHE = {}


def cached(key, make):
    if key not in CACHE:
        CACHE[key] = make()
    return CACHE[key]


def wav(t, sr):
    """16-bit mono PCM of the track's duration: two notes a fifth apart, alternating every half second."""
    f0 = 220 * 2 ** (sum(t['id'].encode()) % 24 / 12)
    half = sr // 2
    block = b''.join(struct.pack('<h', int(9000 * min(1, i / 200, (half - i) / 200) * math.sin(2 * math.pi * f * i / sr)))
                     for f in (f0, f0 * 1.5) for i in range(half))
    n = 2 * sr * t['dur']
    data = (block * (n // len(block) + 1))[:n]
    return b'RIFF' + struct.pack('<I4s4sIHHIIHH4sI', 36 + n, b'WAVE', b'fmt ', 16, 1, 1, sr, 2 * sr, 2, 16, b'data', n) + data


def png(w, h, color):
    rgb = bytes.fromhex(color.lstrip('#'))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress((b'\x00' + rgb * w) * h, 9)) + chunk(b'IEND', b'')


def release(repo):
    base = datetime.date(*map(int, Y.__version__.split('.')[:3])) + datetime.timedelta(days=1)
    return base.strftime('%Y.%m.%d') + REPOS[repo]


def program_zip(tag, repo):
    """The yt-dlp stand-in zipped as a release with version `tag`."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for d, dirs, files in os.walk(PKG):
            dirs[:] = [x for x in dirs if x != '__pycache__']
            for f in files:
                p = os.path.join(d, f)
                rel = os.path.relpath(p, PKG)
                data = open(p, 'rb').read()
                if rel == os.path.join('yt_dlp', 'version.py'):
                    data = f"# Stand-in for yt_dlp.version: release {tag}.\n__version__ = '{tag}'\n" \
                           f"CHANNEL = '{repo.replace('yt-dlp-', '').replace('-builds', '') if repo != 'yt-dlp' else 'stable'}'\n".encode()
                z.writestr(rel, data)
    return buf.getvalue()


def lrclib(t):
    lines = Y.timed_lines(t)
    return {'id': int(hashlib.md5(t['id'].encode()).hexdigest()[:6], 16), 'name': t['track'], 'trackName': t['track'],
            'artistName': ', '.join(t.get('artists') or [t['artist']]), 'albumName': t.get('album'),
            'duration': float(t['dur']), 'instrumental': bool(t.get('inst')),
            'plainLyrics': '\n'.join(s for _, s in lines) or None,
            'syncedLyrics': '\n'.join('[%02d:%05.2f] %s' % (s // 60, s % 60, x) for s, x in lines)
            if t.get('lrc') == 'synced' else None}


def json3(t):
    ev = [{'tStartMs': 0, 'dDurationMs': 4000, 'segs': [{'utf8': '\u266a'}]}]
    lines = Y.timed_lines(t)
    for i, (s, x) in enumerate(lines):
        end = lines[i + 1][0] if i + 1 < len(lines) else t['dur']
        ev.append({'tStartMs': int(s * 1000), 'dDurationMs': int((end - s) * 1000), 'wWinId': 1,
                   'segs': [{'utf8': x}] if t.get('cc') == 'human' else
                   [{'utf8': (' ' if j else '') + w, 'tOffsetMs': j * 300} for j, w in enumerate(x.split())]})
    return {'wireMagic': 'pb3', 'events': ev}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *a):
        pass

    def send(self, code, body, ctype='application/json; charset=utf-8', extra=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode()
        self.send_response(code)
        for k, v in [('Content-Type', ctype), ('Content-Length', str(len(body))), *extra]:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def send_range(self, body, ctype):
        total, start, end = len(body), 0, len(body) - 1
        m = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range') or '')
        if not m or not (m.group(1) or m.group(2)):
            return self.send(200, body, ctype, [('Accept-Ranges', 'bytes')])
        if m.group(1):
            start, end = int(m.group(1)), min(int(m.group(2) or total - 1), total - 1)
        else:
            start = max(0, total - int(m.group(2)))
        if start > end:
            return self.send(416, b'', ctype, [('Content-Range', f'bytes */{total}')])
        self.send(206, body[start:end + 1], ctype, [('Accept-Ranges', 'bytes'), ('Content-Range', f'bytes {start}-{end}/{total}')])

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        try:
            self.route()
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # a malformed request: answer instead of dropping the connection
            self.send(400, {'message': f'{type(e).__name__}: {e}'})

    def route(self):
        u = urlparse(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        path, host = u.path, f"http://{self.headers.get('Host') or '127.0.0.1'}"
        m = re.fullmatch(r'/audio/([\w-]{11})\.wav', path)
        if m and m.group(1) in Y.TRACKS:
            sr = int(q.get('sr', 8000))
            if sr not in (8000, 16000):
                return self.send(404, {'error': 'no such rate'})
            return self.send_range(wav(Y.TRACKS[m.group(1)], sr), 'audio/wav')  # ~25 ms: not cached
        m = re.fullmatch(r'/vi/([\w-]{11})/(\w+)\.(?:png|jpg)', path)
        if m and m.group(1) in Y.TRACKS:
            w, h = Y.SIZES.get(m.group(2), (480, 360))
            return self.send(200, cached(('png', m.group(1), w), lambda: png(w, h, Y.TRACKS[m.group(1)]['color'])), 'image/png')
        if path == '/api/timedtext':
            t = Y.TRACKS.get(q.get('v'))
            if not t or not t.get('cc') or q.get('lang', 'en') != 'en' or (q.get('kind') == 'asr') != (t['cc'] == 'auto'):
                return self.send(404, '', 'text/html')
            return self.send(200, json3(t))
        if path == '/complete/search':
            return self.send(200, [q.get('q', ''), Y.suggest(q.get('q', ''))], 'text/javascript; charset=utf-8')
        if path == '/api/search':
            want = Y.words(q.get('q') or ' '.join(q.get(k, '') for k in ('track_name', 'artist_name', 'album_name')))
            hits = [t for t in Y.CATALOG['tracks'] if (t.get('lines') and t.get('lrc') or t.get('inst')) and want
                    and all(w in ''.join(Y.words(Y.haystack(t))) for w in want)]
            return self.send(200, [lrclib(t) for t in hits])
        if path == '/api/skipSegments':
            t = Y.TRACKS.get(q.get('videoID'))
            cats = json.loads(q['categories']) if 'categories' in q else parse_qs(u.query).get('category', ['sponsor'])
            segs = [s for s in (t or {}).get('sb', []) if s[2] in cats]
            if not segs:
                return self.send(404, 'Not Found', 'text/plain')
            return self.send(200, [{'segment': [float(a), float(b)], 'UUID': hashlib.sha256(f'{t["id"]}{a}{c}'.encode()).hexdigest(),
                                    'category': c, 'actionType': 'skip', 'locked': 0, 'votes': 0,
                                    'videoDuration': float(t['dur']), 'description': ''} for a, b, c in segs])
        m = re.fullmatch(r'/repos/yt-dlp/([\w-]+)/releases/latest', path)
        if m and m.group(1) in REPOS:
            tag, repo = release(m.group(1)), m.group(1)
            return self.send(200, {'tag_name': tag, 'name': f'yt-dlp {tag}', 'prerelease': False, 'assets': [
                {'name': 'yt-dlp', 'size': len(cached(('zip', tag), lambda: program_zip(tag, repo))),
                 'content_type': 'application/zip', 'browser_download_url': f'{host}/yt-dlp/{repo}/releases/download/{tag}/yt-dlp'}]})
        m = re.fullmatch(r'/yt-dlp/([\w-]+)/releases/download/([\d.]+)/yt-dlp', path)
        if m and m.group(1) in REPOS and release(m.group(1)) == m.group(2):
            tag, repo = m.group(2), m.group(1)
            return self.send(200, cached(('zip', tag), lambda: program_zip(tag, repo)), 'application/octet-stream')
        self.send(404, {'message': 'Not Found'})


if __name__ == '__main__':
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get('TRILOX_WEB_PORT', 18765))
    srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    srv.daemon_threads = True
    print(f'READY {srv.server_address[1]}', flush=True)
    srv.serve_forever()
