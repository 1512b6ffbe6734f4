# Stand-in for yt-dlp together with the video site it reads. The site is the catalog shipped beside
# this file (catalog.json); its media, thumbnails and captions are served by the web stand-in
# (stubs/web/server.py) at the base URL in the file trilox-web-base beside the program (written by the
# youtubedl-android stand-in's init), else env TRILOX_WEB_BASE, else http://127.0.0.1:18765.
# Offers yt-dlp's Python API (YoutubeDL(opts).extract_info) and the command-line options the app
# passes (main); -x conversions run the machine's ffmpeg.
import difflib, hashlib, json, os, pkgutil, re, shutil, subprocess, sys, time, urllib.request
from urllib.parse import urlparse, parse_qs
from .version import __version__

CATALOG = json.loads(pkgutil.get_data(__name__, 'catalog.json'))
TRACKS = {t['id']: t for t in CATALOG['tracks']}
PLAYLISTS = {p['id']: p for p in CATALOG['playlists']}
SIZES = {'default': (120, 90), 'mqdefault': (320, 180), 'hqdefault': (480, 360), 'hq720': (1280, 720)}
HEADERS = {'User-Agent': 'Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0',
           'Accept': '*/*', 'Accept-Language': 'en-us,en;q=0.5', 'Sec-Fetch-Mode': 'navigate'}
OPEN = urllib.request.build_opener(urllib.request.ProxyHandler({})).open  # the site is always local
STOP = set('a an the and of by ft feat song songs music official audio video lyrics lyric'.split())


class DownloadError(Exception):
    pass


def web_base():
    f = os.path.join(os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__)))), 'trilox-web-base')
    b = open(f).read().strip() if os.path.isfile(f) else os.environ.get('TRILOX_WEB_BASE')
    return (b or 'http://127.0.0.1:18765').rstrip('/')


def words(s):
    return re.findall(r'[a-z0-9]+', str(s or '').lower())


def haystack(t):
    return ' '.join([t['title'], t['track'], t['artist'], ' '.join(t.get('artists', [])), t.get('album', ''), ' '.join(t['tags'])])


def search(query, n):
    """Tracks matching at least half of the query's words (prefix match) in their metadata or
    description ('about'), best match then most viewed."""
    q = [w for w in words(query) if w not in STOP] or words(query)
    found = []
    for t in CATALOG['tracks']:
        hay = words(haystack(t) + ' ' + t.get('about', ''))
        hit = sum(1 for w in q if any(h.startswith(w) for h in hay))
        if q and hit * 2 >= len(q):
            found.append((-hit, -t['views'], t['id'], t))
    return [f[3] for f in sorted(found)[:n]]


def suggest(query, n=10):
    """Search-box completions from the catalog's artists, titles, albums and tags; misspelt words are
    first corrected to the closest catalog word."""
    vocab = sorted({w for t in CATALOG['tracks'] for w in words(haystack(t))})
    q = [w if any(v.startswith(w) for v in vocab) else (difflib.get_close_matches(w, vocab, 1, 0.7) or [w])[0]
         for w in words(query)]
    if not q:
        return []
    out = []
    for t in sorted(CATALOG['tracks'], key=lambda t: -t['views']):
        for p in (t['artist'], t['track'], f"{t['artist']} {t['track']}", t.get('album'), t['artist'] + ' songs',
                  *[g + ' music' for g in t['tags']]):
            ws = words(p)
            if p and all(any(v.startswith(w) for v in ws) for w in q):
                out.append((0 if ' '.join(ws).startswith(' '.join(q)) else 1, ' '.join(ws)))
    seen = []
    for _, s in sorted(out, key=lambda x: x[0]):
        if s not in seen:
            seen.append(s)
    return seen[:n]


def timed_lines(t):
    """(seconds, text) for each lyric line, spread evenly over the track (lyrics and captions)."""
    lines = t.get('lines') or []
    step = (t['dur'] - 10) / max(1, len(lines))
    return [(round(5 + i * step, 2), s) for i, s in enumerate(lines)]


def watch(vid):
    return 'https://www.youtube.com/watch?v=' + vid


def channel(t):
    return t.get('channel') or t['artist']


def thumbs(t):
    return [{'url': f"{web_base()}/vi/{t['id']}/{k}.png", 'width': w, 'height': h, 'id': k} for k, (w, h) in SIZES.items()]


def flat(t):
    cid = 'UC' + hashlib.md5(t['artist'].encode()).hexdigest()[:22]
    return {'_type': 'url', 'ie_key': 'Youtube', 'id': t['id'], 'url': watch(t['id']), 'title': t['title'],
            'description': None, 'duration': t['dur'], 'channel_id': cid, 'channel': channel(t),
            'channel_url': 'https://www.youtube.com/channel/' + cid, 'uploader': channel(t),
            'thumbnails': thumbs(t), 'view_count': t['views'], 'live_status': None,
            'channel_is_verified': t.get('verified') or None}


def formats(t):
    b = web_base()
    return [{'format_id': f'wav{sr // 1000}', 'format_note': note, 'ext': 'wav', 'audio_ext': 'wav', 'video_ext': 'none',
             'acodec': 'pcm_s16le', 'vcodec': 'none', 'asr': sr, 'audio_channels': 1, 'abr': sr * 16 / 1000,
             'tbr': sr * 16 / 1000, 'filesize': 44 + 2 * sr * t['dur'], 'protocol': urlparse(b).scheme,
             'url': f"{b}/audio/{t['id']}.wav?sr={sr}", 'http_headers': dict(HEADERS), 'resolution': 'audio only'}
            for sr, note in ((8000, 'low'), (16000, 'medium'))]


def full(t):
    b, vid = web_base(), t['id']
    artists = t.get('artists') or [t['artist']]
    subs = {'en': [{'ext': 'json3', 'url': f'{b}/api/timedtext?v={vid}&lang=en&fmt=json3' + ('&kind=asr' if t.get('cc') == 'auto' else ''),
                    'name': 'English'}]}
    info = flat(t)
    for k in ('_type', 'ie_key', 'url'):
        del info[k]
    info.update({
        'fulltitle': t['title'], 'webpage_url': watch(vid), 'original_url': watch(vid), 'webpage_url_basename': 'watch',
        'description': f"{t['track']} - {', '.join(artists)}\n\nFrom the album {t.get('album')} ({t.get('year')})\n\n"
                       + (t['about'] + '\n\n' if t.get('about') else '') + ' '.join('#' + g for g in t['tags']),
        'thumbnail': thumbs(t)[-1]['url'], 'tags': t['tags'], 'categories': ['Music'], 'track': t['track'],
        'artist': ', '.join(artists), 'artists': artists, 'album': t.get('album'), 'release_year': t.get('year'),
        'duration_string': '%d:%02d' % divmod(t['dur'], 60), 'like_count': t['views'] // 40, 'live_status': 'not_live',
        'availability': 'public', 'extractor': 'youtube', 'extractor_key': 'Youtube', 'formats': formats(t),
        'subtitles': subs if t.get('cc') == 'human' else {}, 'automatic_captions': subs if t.get('cc') == 'auto' else {}})
    return info


# ---- format selection (-f) and sorting (-S) ----
FILTER = re.compile(r'\[(\w+)\s*(!?[\^$*~]?=|[<>]=?)(\??)\s*([^\]]*)\]')


def _match(f, key, op, optional, val):
    v = f.get(key)
    if v is None:
        return bool(optional)
    neg, op = op.startswith('!'), op.lstrip('!')
    try:
        x = float(val)
        r = {'<': v < x, '<=': v <= x, '>': v > x, '>=': v >= x, '=': v == x}[op]
    except (ValueError, TypeError, KeyError):
        s = str(v)
        r = {'=': s == val, '^=': s.startswith(val), '$=': s.endswith(val), '*=': val in s,
             '~=': bool(re.search(val, s))}.get(op, False)
    return r != neg


def _sort_key(sort):
    fields = [s.strip() for s in sort if s.strip()] + ['abr']

    def key(f):
        k = []
        for s in fields:
            rev, (name, _, want) = s.startswith('+'), s.lstrip('+').partition(':')
            name = {'size': 'filesize', 'proto': 'protocol', 'br': 'tbr'}.get(name, name)
            v = f.get(name)
            if want and isinstance(v, (int, float)):
                x = float(want)
                score = v if v <= x else -v
            elif want:
                score = 1 if str(v).startswith(want) else 0
            elif name == 'protocol':
                score = {'https': 2, 'http': 1}.get(v, 0)
            else:
                score = v if isinstance(v, (int, float)) else 0
            k.append(-score if rev else score)
        return k
    return key


def select_format(fmts, spec, sort):
    ranked = sorted(fmts, key=_sort_key(sort or []))
    for alt in (spec or 'ba/b').split('/'):
        m = re.match(r'\s*([\w*]+)(.*)$', alt)
        if not m or '+' in alt:
            continue
        base, rest = m.groups()
        if base.endswith('*'):
            cands = ranked
        elif base in ('ba', 'bestaudio', 'wa', 'worstaudio'):
            cands = [f for f in ranked if f['vcodec'] == 'none' and f['acodec'] != 'none']
        elif base in ('b', 'best', 'w', 'worst'):
            cands = [f for f in ranked if f['vcodec'] != 'none' and f['acodec'] != 'none']
        elif base in ('bv', 'bestvideo', 'wv', 'worstvideo'):
            cands = []
        else:
            cands = [f for f in ranked if base in (f['format_id'], f['ext'])]
        for flt in FILTER.findall(rest):
            cands = [f for f in cands if _match(f, *flt)]
        if cands:
            return cands[0] if base.startswith('w') else cands[-1]
    return None


def fill(tmpl, info, path=False):
    """Output-template fields %(a.0,b|default)s: first non-empty of a.0 and b, else default."""
    def rep(m):
        keys, bar, dflt = m.group(1).partition('|')
        for k in keys.split(','):
            v = info
            for part in k.strip().split('.'):
                v = (v[int(part)] if part.isdigit() and int(part) < len(v) else None) if isinstance(v, list) else \
                    (v.get(part) if isinstance(v, dict) else None)
            if v not in (None, '', []):
                return str(v).replace('/', '_') if path else str(v)
        return dflt if bar else 'NA'
    return re.sub(r'%\(([^)]+)\)[sd]', rep, tmpl)


def _items(spec, lst):
    if not spec:
        return lst
    out = []
    for part in str(spec).split(','):
        a, sep, b = part.partition(':')
        out += lst[int(a or 1) - 1:int(b) if b else None] if sep else lst[int(a) - 1:int(a)]
    return out


class YoutubeDL:
    """The Python API: params as yt-dlp's (format, format_sort, extract_flat, noplaylist,
    playlist_items, ignoreerrors, quiet, logger, outtmpl, postprocessor settings ...)."""

    def __init__(self, params=None):
        self.params = dict(params or {})

    def __enter__(self):
        return self

    def __exit__(self, *a):
        pass

    def to_screen(self, msg, progress=False):
        p = self.params
        if (p.get('progress') or not p.get('noprogress') and not p.get('quiet')) if progress else not p.get('quiet'):
            sys.stdout.write(('' if p.get('newline') or not progress else '\r') + msg + '\n')
            sys.stdout.flush()

    def report_error(self, msg):
        lg = self.params.get('logger')
        lg.error(msg) if lg else sys.stderr.write(msg + '\n')

    def extract_info(self, url, download=True, **kw):
        try:
            info = self._extract(url.strip())
            for v in info.get('entries') or [info]:
                if 'formats' in v:
                    self._prints('video', v)
                    if download and not self.params.get('skip_download') and not self.params.get('simulate'):
                        self._download(v)
                        self._prints('after_move', v)
            return info
        except (DownloadError, OSError, subprocess.SubprocessError) as e:
            msg = str(e) if str(e).startswith('ERROR:') else 'ERROR: ' + str(e)
            self.report_error(msg)
            if self.params.get('ignoreerrors'):
                return None
            raise DownloadError(msg)

    def _extract(self, url):
        m = re.match(r'ytsearch(\d*|all):(.*)$', url, re.S)
        if m:
            n = 100 if m.group(1) == 'all' else int(m.group(1) or 1)
            q = m.group(2)
            return self._playlist({'id': q, 'title': q, 'webpage_url': url, 'extractor': 'youtube:search',
                                   'extractor_key': 'YoutubeSearch'}, search(q, n))
        vid = lst = None
        if re.fullmatch(r'[\w-]{11}', url):
            vid = url
        else:
            u = urlparse(url)
            host = (u.hostname or '').lower()
            if host == 'youtu.be':
                vid = u.path.strip('/')
            elif host == 'youtube.com' or host.endswith('.youtube.com'):
                qs = parse_qs(u.query)
                vid = (qs.get('v') or [None])[0] or (re.findall(r'/(?:shorts|embed|live)/([\w-]{11})', u.path) or [None])[0]
                lst = (qs.get('list') or [None])[0]
            else:
                raise DownloadError(f'ERROR: Unsupported URL: {url}')
        if lst and not (vid and self.params.get('noplaylist')):
            if lst.startswith('RD') and (lst[2:] in TRACKS or vid in TRACKS):
                seed = TRACKS.get(lst[2:]) or TRACKS[vid]
                near = sorted((t for t in CATALOG['tracks'] if t is not seed and set(t['tags']) & set(seed['tags'])),
                              key=lambda t: (-len(set(t['tags']) & set(seed['tags'])), -t['views']))
                return self._playlist({'id': lst, 'title': 'Mix - ' + seed['title'], 'webpage_url': url,
                                       'extractor': 'youtube:tab', 'extractor_key': 'YoutubeTab'}, [seed] + near)
            if lst in PLAYLISTS:
                p = PLAYLISTS[lst]
                return self._playlist({'id': lst, 'title': p['title'], 'uploader': p['uploader'], 'channel': p['uploader'],
                                       'webpage_url': 'https://www.youtube.com/playlist?list=' + lst,
                                       'extractor': 'youtube:tab', 'extractor_key': 'YoutubeTab'},
                                      [TRACKS[i] for i in p['tracks']])
            raise DownloadError(f'ERROR: [youtube:tab] {lst}: The playlist does not exist')
        if not vid:
            raise DownloadError(f'ERROR: Unsupported URL: {url}')
        t = TRACKS.get(vid)
        if not t:
            raise DownloadError(f'ERROR: [youtube] {vid}: Video unavailable. This video is not available')
        info = full(t)
        f = select_format(info['formats'], self.params.get('format'), self.params.get('format_sort'))
        if not f:
            raise DownloadError(f'ERROR: [youtube] {vid}: Requested format is not available. '
                                'Use --list-formats for a list of available formats')
        info.update({k: v for k, v in f.items()}, format=f"{f['format_id']} - audio only ({f['format_note']})")
        self.to_screen(f"[info] {vid}: Downloading 1 format(s): {f['format_id']}")
        return info

    def _playlist(self, meta, tracks):
        picked = _items(self.params.get('playlist_items'), tracks)
        fl = self.params.get('extract_flat') in ('in_playlist', True)
        self.to_screen(f"[youtube:tab] Playlist {meta['title']}: Downloading {len(picked)} items of {len(tracks)}")
        return {**meta, '_type': 'playlist', 'playlist_count': len(tracks),
                'entries': [flat(t) if fl else self._extract(t['id']) for t in picked]}

    def _prints(self, when, info):
        for spec in self.params.get('print') or []:
            w, _, tmpl = spec.partition(':') if re.match(r'(video|after_move|post_process|after_video|pre_process):', spec) \
                else ('video', '', spec)
            if w == when:
                print(fill(tmpl if '%(' in tmpl else f'%({tmpl})s', info), flush=True)

    def _ffmpeg(self):
        loc = self.params.get('ffmpeg_location')
        for c in ([os.path.join(loc, 'ffmpeg'), loc] if loc else []) + [shutil.which('ffmpeg') or '']:
            if c and os.path.isfile(c) and os.access(c, os.X_OK):
                return c
        raise DownloadError('ERROR: Postprocessing: ffprobe and ffmpeg not found. '
                            'Please install or provide the path using --ffmpeg-location')

    def _download(self, info):
        p = self.params
        path = fill(p.get('outtmpl') or '%(title)s [%(id)s].%(ext)s', info, path=True)
        os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
        self.to_screen(f'[download] Destination: {path}')
        req = urllib.request.Request(info['url'], headers=info.get('http_headers') or {})
        t0, done, shown = time.time(), 0, -5.0
        with OPEN(req, timeout=p.get('socket_timeout') or 20) as r, open(path + '.part', 'wb') as out:
            total = int(r.headers.get('Content-Length') or info.get('filesize') or 0)
            while True:
                chunk = r.read(32768)
                if not chunk:
                    break
                out.write(chunk)
                done += len(chunk)
                if p.get('ratelimit'):  # --limit-rate: sleep until the average speed is back under it
                    time.sleep(max(0.0, done / p['ratelimit'] - (time.time() - t0)))
                pct = 100.0 * done / total if total else 0.0
                if pct - shown >= 5 or done == total:
                    shown = pct
                    speed = done / max(time.time() - t0, 1e-3)
                    eta = int((total - done) / speed) if total else 0
                    self.to_screen('[download] %5.1f%% of %8.2fMiB at %8.2fMiB/s ETA %02d:%02d' % (
                        pct, total / 1048576, speed / 1048576, eta // 60, eta % 60), progress=True)
        os.replace(path + '.part', path)
        self.to_screen('[download] 100%% of %8.2fMiB in %.2fs' % (done / 1048576, time.time() - t0), progress=True)
        info['filepath'] = info['_filename'] = path
        for spec in p.get('parse_metadata') or []:
            frm, _, to = spec.rpartition(':')
            for name in re.findall(r'%\((\w+)\)s', to):
                info[name] = fill(frm, info)
        cats = p.get('sponsorblock_remove') or []
        segs = [s for s in TRACKS[info['id']].get('sb', []) if 'all' in cats or s[2] in cats]
        if cats:
            self.to_screen(f"[SponsorBlock] Found {len(segs)} segments in the SponsorBlock database")
        fmt = p.get('audioformat') or 'best'
        if not (p.get('extractaudio') or segs or p.get('embed_metadata')):
            return
        ext = fmt if p.get('extractaudio') and fmt != 'best' else info['ext']
        final = os.path.splitext(path)[0] + '.' + ext
        args, tmp = [self._ffmpeg(), '-y', '-nostdin', '-loglevel', 'error', '-i', path], []
        if p.get('embed_thumbnail') and ext in ('m4a', 'mp3', 'flac'):
            tp = os.path.splitext(path)[0] + '.png'
            with OPEN(info['thumbnail']) as r, open(tp, 'wb') as o:
                o.write(r.read())
            tmp.append(tp)
            args += ['-i', tp, '-map', '0:a', '-map', '1:v', '-c:v', 'mjpeg' if ext != 'flac' or p.get('convert_thumbnails') == 'jpg' else 'png',
                     '-disposition:v', 'attached_pic']
            self.to_screen(f'[EmbedThumbnail] ffmpeg: Adding thumbnail to "{final}"')
        if segs:
            self.to_screen(f'[ModifyChapters] Removing chapters from {path}')
            cut = '+'.join(f'between(t\\,{s}\\,{e})' for s, e, _ in segs)
            args += ['-af', f'aselect=not({cut}),asetpts=N/SR/TB']
        q = str(p.get('audioquality') or '5')
        kbps = q[:-1] if q[-1:] in 'kK' else str(max(64, 256 - 20 * int(float(q))))
        args += {'m4a': ['-c:a', 'aac', '-b:a', kbps + 'k'], 'opus': ['-c:a', 'libopus', '-b:a', kbps + 'k'],
                 'mp3': ['-c:a', 'libmp3lame'] + (['-b:a', kbps + 'k'] if q[-1:] in 'kK' else ['-q:a', q]),
                 'flac': ['-c:a', 'flac'], 'wav': ['-c:a', 'pcm_s16le']}.get(ext, [])
        if p.get('embed_metadata'):
            meta = {'title': info['track'], 'artist': info.get('meta_artist') or info['artist'], 'album': info.get('album'),
                    'date': info.get('release_year'), 'comment': info['webpage_url']}
            for k, v in meta.items():
                args += ['-metadata', f'{k}={v}'] if v else []
        out = final + '.tmp.' + ext
        if p.get('extractaudio'):
            self.to_screen(f'[ExtractAudio] Destination: {final}')
        r = subprocess.run(args + [out], capture_output=True, text=True)
        if r.returncode:
            os.path.exists(out) and os.remove(out)
            raise DownloadError('ERROR: Postprocessing: ' + (r.stderr.strip().splitlines() or ['ffmpeg failed'])[-1])
        os.replace(out, final)
        for f in tmp + ([path] if final != path and not p.get('keepvideo') else []):
            os.remove(f)
        if final != path:
            self.to_screen(f'Deleting original file {path} (pass -k to keep)')
        info.update(filepath=final, _filename=final, ext=ext)


VALUED = set('''-o --output -f --format -S --format-sort -I --playlist-items --print -O --audio-format --audio-quality
 --convert-thumbnails --parse-metadata --downloader --sponsorblock-remove --sponsorblock-mark --sponsorblock-api --cache-dir
 --ffmpeg-location --extractor-args --socket-timeout --user-agent --add-header --proxy -R --retries -r --limit-rate -P
 --paths --js-runtimes --downloader-args --postprocessor-args --exec --merge-output-format --sub-langs'''.split())


def _rate(v):
    m = re.fullmatch(r'([\d.]+)([kKmMgG]?)', v or '')
    return float(m.group(1)) * 1024 ** ' kmg'.index(m.group(2).lower()) if m else 0


def main(argv):
    opts, urls, it = {}, [], iter(argv)
    for a in it:
        if a == '--':
            urls += list(it)
        elif a.startswith('-') and len(a) > 1:
            k, eq, v = a.partition('=') if a.startswith('--') else (a, '', '')
            if k in VALUED and not eq:
                v = next(it, None)
                if v is None:
                    sys.stderr.write(f'yt-dlp: error: {k} option requires an argument\n')
                    return 2
            opts.setdefault(k, []).append(v if k in VALUED else True)
        else:
            urls.append(a)
    get = lambda *ks: next((opts[k][-1] for k in ks if k in opts), None)
    if get('--version'):
        print(__version__)
        return 0
    prints = opts.get('--print', []) + opts.get('-O', [])
    dump = get('-J', '--dump-single-json') or get('-j', '--dump-json')
    later = any(re.match(r'(after_move|post_process|after_video):', s) for s in prints)
    params = {
        'format': get('-f', '--format'), 'format_sort': (get('-S', '--format-sort') or '').split(','),
        'outtmpl': get('-o', '--output'), 'noplaylist': bool(get('--no-playlist')),
        'extract_flat': 'in_playlist' if get('--flat-playlist') else False, 'playlist_items': get('-I', '--playlist-items'),
        'ignoreerrors': bool(get('-i', '--ignore-errors')), 'extractaudio': bool(get('-x', '--extract-audio')),
        'audioformat': get('--audio-format'), 'audioquality': get('--audio-quality'), 'keepvideo': bool(get('-k')),
        'embed_metadata': bool(get('--embed-metadata', '--add-metadata')), 'embed_thumbnail': bool(get('--embed-thumbnail')),
        'convert_thumbnails': get('--convert-thumbnails'), 'parse_metadata': opts.get('--parse-metadata', []),
        'sponsorblock_remove': [c for c in (get('--sponsorblock-remove') or '').split(',') if c],
        'ffmpeg_location': get('--ffmpeg-location'), 'newline': bool(get('--newline')), 'print': prints,
        'socket_timeout': float(get('--socket-timeout') or 20),
        'ratelimit': _rate(get('-r', '--limit-rate') or os.environ.get('TRILOX_LIMIT_RATE')),  # env: for tests
        'quiet': bool(get('-q', '--quiet') or dump or prints), 'progress': bool(get('--progress')),
        'noprogress': bool(get('--no-progress')),
        'simulate': bool(get('-s', '--simulate') or dump or prints and not later) and not get('--no-simulate'),
    }
    if not urls:
        sys.stderr.write('ERROR: You must provide at least one URL.\n')
        return 2
    ydl, rc = YoutubeDL(params), 0
    for u in urls:
        try:
            info = ydl.extract_info(u, download=not params['simulate'])
        except DownloadError:
            rc = 1
            continue
        if info is None:
            rc = 1
        elif get('-J', '--dump-single-json'):
            print(json.dumps(info, ensure_ascii=False), flush=True)
        elif dump:
            for e in info.get('entries') or [info]:
                print(json.dumps(e, ensure_ascii=False), flush=True)
    return rc
