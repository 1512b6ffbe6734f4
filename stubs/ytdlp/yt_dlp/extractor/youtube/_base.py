# Stand-in for yt_dlp.extractor.youtube._base: the player clients the site stand-in answers (all alike).
INNERTUBE_CLIENTS = {c: {'INNERTUBE_CONTEXT': {'client': {'clientName': c.upper()}}}
                     for c in ('web', 'ios', 'android', 'android_vr', 'visionos', 'tv')}
