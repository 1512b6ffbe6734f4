# Stand-in for yt_dlp.extractor.youtube.
