# Stand-in for yt_dlp.extractor (only the youtube._base module below is read by the app's worker).
