# Stand-in for yt-dlp's zipapp entry point: `python3 yt-dlp <options> <urls>` (see yt_dlp/__init__.py).
import sys
from yt_dlp import main
sys.exit(main(sys.argv[1:]))
