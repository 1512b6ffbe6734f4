# Stand-in for yt_dlp.version: the release of this stand-in (the web stand-in serves newer ones).
__version__ = '2026.12.12'
CHANNEL = 'stable'
