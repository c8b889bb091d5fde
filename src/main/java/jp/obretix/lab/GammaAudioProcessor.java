package jp.obretix.lab;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/** Applies the 40 Hz level envelope and the volume to 16-bit PCM, or writes the 440 Hz tone over the silence it gets. */
final class GammaAudioProcessor extends BaseAudioProcessor {
    final Dsp dsp = new Dsp();

    @Override protected AudioFormat onConfigure(AudioFormat format) throws UnhandledAudioFormatException {
        if (format.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(format);
        return format;
    }

    @Override public void queueInput(ByteBuffer input) {
        ByteBuffer output = replaceOutputBuffer(input.remaining());
        dsp.process(input, output, inputAudioFormat.sampleRate, inputAudioFormat.channelCount);
        output.flip();
    }

    /** Plain arithmetic. configure runs on the main thread; process reads one snapshot per buffer on the audio thread. */
    static final class Dsp {
        static final double RATE = 40, TONE = 440, TONE_LEVEL = 0.5;
        /** depth, volume, enabled (1 or 0), tone (1 or 0) */
        private volatile double[] settings = {0, 1, 0, 0};
        private double phase, tonePhase;

        void configure(double depth, double volume, boolean enabled, boolean tone) {
            settings = new double[]{depth, volume, enabled ? 1 : 0, tone ? 1 : 0};
        }

        /** The gain at a phase (in cycles) of the 40 Hz swing: 1 at 0, 1 − depth at half a cycle. */
        static double envelope(double depth, double phase) {
            return 1 - depth * (1 - Math.cos(2 * Math.PI * phase)) / 2;
        }

        void process(ByteBuffer input, ByteBuffer output, int sampleRate, int channels) {
            double[] s = settings; boolean enabled = s[2] == 1, tone = s[3] == 1;
            while (input.remaining() >= 2 * channels) {
                double gain = s[1] * (enabled ? envelope(s[0], phase) : 1);
                double sine = tone ? Math.sin(2 * Math.PI * tonePhase) * TONE_LEVEL * Short.MAX_VALUE : 0;
                for (int channel = 0; channel < channels; channel++) {
                    short sample = input.getShort();
                    output.putShort((short) Math.round((tone ? sine : sample) * gain));
                }
                phase = (phase + RATE / sampleRate) % 1; tonePhase = (tonePhase + TONE / sampleRate) % 1;
            }
            input.position(input.limit());
        }
    }
}
