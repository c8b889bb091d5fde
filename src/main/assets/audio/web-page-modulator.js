(() => {
    if (window.__obreTixWeb) return;
    let ctx, input, base, swing, volume, data, connected = 0;
    const seen = new Set(), routed = new WeakSet(), failed = new WeakSet();
    const clamp = (value, fallback) => Math.min(1, Math.max(0, Number(value ?? fallback) || 0));
    const media = () => [...new Set([...document.querySelectorAll('audio,video'), ...seen])];
    const resume = () => ctx?.state === 'suspended' && ctx.resume().catch(() => {});

    function build() {
        ctx = new AudioContext();
        input = ctx.createAnalyser();
        data = new Float32Array(input.fftSize);
        base = ctx.createGain();
        swing = ctx.createGain();
        volume = ctx.createGain();
        const lfo = ctx.createOscillator();
        lfo.frequency.value = 40;
        lfo.connect(swing).connect(base.gain);
        lfo.start();
        input.connect(base).connect(volume).connect(ctx.destination);
    }

    function route(element) {
        if (!ctx || routed.has(element) || failed.has(element)) return;
        try {
            if (element.mediaKeys) throw new Error('protected media');
            ctx.createMediaElementSource(element).connect(input);
            routed.add(element);
            connected++;
        } catch (error) {
            failed.add(element);
        }
    }

    document.addEventListener('play', event => {
        const element = event.target;
        if (!(element instanceof HTMLMediaElement)) return;
        seen.add(element);
        route(element);
        resume();
    }, true);

    window.__obreTixWeb = {
        setEnabled(enabled, settings) {
            if (!ctx && !enabled) return;
            if (!ctx) build();
            const depth = enabled ? clamp(settings?.depth, 0) : 0;
            base.gain.value = 1 - depth / 2;
            swing.gain.value = depth / 2;
            volume.gain.value = enabled ? clamp(settings?.volume, 1) : 1;
            media().forEach(route);
            resume();
        },
        status() {
            const playing = media().filter(element => !element.paused && !element.ended);
            let peak = 0;
            if (input) {
                input.getFloatTimeDomainData(data);
                for (const sample of data) peak = Math.max(peak, Math.abs(sample));
            }
            return {
                playing: playing.length,
                context: ctx ? ctx.state : 'none',
                peak: Math.min(1, peak),
                connected,
                unsupported: playing.filter(element => failed.has(element)).length,
            };
        },
    };
})();
