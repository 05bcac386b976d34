package org.fenrevo.vozes;

/**
 * Changes speed without changing pitch by pitch synchronous overlap-add: at each
 * step the local pitch period is estimated, two consecutive periods are
 * cross-faded into one output grain, and the input is advanced by the period plus
 * the grain. For speeds below 2x a share of input samples is then copied through
 * 1:1 so the average speed-up matches the requested speed.
 * Memory is proportional to the input window the caller feeds in, never to the
 * length of the whole utterance.
 */
final class TimeStretcher {
	private final double speed;
	private final int minPeriod;
	private final int maxPeriod;
	private short[] in = new short[16384];
	private int inLen;
	private short[] out = new short[16384];
	private int outLen;
	private long[] diffs;
	/** fractional input samples still owed to the 1:1 copy; carried across steps
	    so the realized average speed-up matches the requested speed */
	private double copyFraction;
	/** leftover of a 1:1 copy run, carried across calls so each input sample of
	    the run reaches the output exactly once however many samples arrive per
	    write */
	private int pendingCopy;

	TimeStretcher(int sampleRate, double speed) {
		minPeriod = sampleRate / 400; // shortest period searched: 400 Hz
		maxPeriod = sampleRate / 65; // longest period searched: 65 Hz
		this.speed = speed;
	}

	/** appends 16-bit little-endian mono; stretched samples become available */
	void write(byte[] data, int length) {
		int n = length / 2;
		ensureIn(inLen + n);
		// Each sample is two bytes, low byte first; the low byte is masked so it adds no sign
		// bits, and the high byte's sign becomes the sample's sign.
		for (int i = 0; i < n; i++)
			in[inLen + i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] << 8));
		inLen += n;
		process(false);
	}

	/** emits output for everything written so far (call at end of utterance) */
	void flush() {
		process(true);
	}

	int available() {
		return outLen;
	}

	/** @return bytes copied into dst, as 16-bit little-endian mono */
	int read(byte[] dst, int maxBytes) {
		int n = Math.min(outLen, maxBytes / 2);
		for (int i = 0; i < n; i++) {
			dst[i * 2] = (byte) out[i];
			dst[i * 2 + 1] = (byte) (out[i] >> 8);
		}
		// Unread samples move to the front, so out always starts at the next sample to read.
		System.arraycopy(out, n, out, 0, outLen - n);
		outLen -= n;
		return n * 2;
	}

	private void process(boolean flush) {
		int pos = 0; // local consumed cursor; shifted to the buffer front once per call
		while (true) {
			// a pending 1:1 copy runs its full course first: each input sample
			// in exactly one output sample, whatever the buffer size
			if (pendingCopy > 0) {
				int avail = inLen - pos;
				int n = Math.min(pendingCopy, avail);
				// With no input left to copy, this falls through to break and waits for the next
				// write; pendingCopy keeps the remainder.
				if (n > 0) {
					emit(in, pos, n);
					pos += n;
					pendingCopy -= n;
					continue;
				}
			} else {
				// the period search compares two windows up to the longest lag apart
				if (inLen - pos < maxPeriod * 2)
					break; // not enough to analyze
				int period = findPeriod(pos);
				int grain; // cross-faded output samples for this step
				double extra; // input samples to copy 1:1 after this step
				if (speed >= 2.0) {
					// Consuming period + grain while emitting grain gives speed as the ratio:
					// period 100 at speed 3 gives grain 50, so 150 samples in for 50 out.
					grain = Math.max(1, (int) Math.round(period / (speed - 1)));
					extra = 0.0;
				} else {
					// Solves (2*period + extra) / (period + extra) = speed: period 100 at speed
					// 1.5 gives extra 100, so 300 samples in for 200 out.
					extra = period * (2.0 - speed) / (speed - 1);
					grain = period;
				}
				ensureOut(outLen + grain);
				for (int k = 0; k < grain; k++) {
					short a = in[pos + k];
					short b = in[pos + period + k];
					// Linear fade from a to b; the products stay far inside int range because
					// grain is at most maxPeriod.
					out[outLen + k] = (short) ((a * (grain - k) + b * k) / grain);
				}
				outLen += grain;
				pos += period + grain;
				copyFraction += extra;
				pendingCopy = (int) copyFraction; // copy now, keep the fraction
				copyFraction -= pendingCopy;      // for later
				continue;
			}
			break;
		}
		// Leftover input shorter than the analysis window is passed through unstretched.
		if (flush && pos < inLen) {
			emit(in, pos, inLen - pos);
			pos = inLen;
			pendingCopy = 0; // the input ends here; nothing left to copy
		}
		// one shift per call instead of one per loop iteration
		System.arraycopy(in, pos, in, 0, inLen - pos);
		inLen -= pos;
	}

	/**
	 * @return the shortest lag that is a local minimum of the summed magnitude
	 *         difference and lies within 1/8 of the best value
	 */
	private int findPeriod(int pos) {
		int range = maxPeriod - minPeriod + 1;
		if (diffs == null)
			diffs = new long[range];
		long best = Long.MAX_VALUE;
		for (int lag = minPeriod; lag <= maxPeriod; lag++) {
			long sum = 0;
			for (int i = 0; i < maxPeriod; i++)
				sum += Math.abs(in[pos + i] - in[pos + i + lag]);
			diffs[lag - minPeriod] = sum;
			if (sum < best)
				best = sum;
		}
		// A multiple of the true period scores nearly as well as the period itself, so the
		// shortest local minimum within 9/8 of the best wins over the global minimum.
		long threshold = best + best / 8;
		for (int i = 0; i < range; i++) {
			boolean localMin = (i == 0 || diffs[i] <= diffs[i - 1])
					&& (i == range - 1 || diffs[i] <= diffs[i + 1]);
			if (localMin && diffs[i] <= threshold)
				return minPeriod + i;
		}
		return minPeriod; // unreachable (the global min is a local min)
	}

	private void emit(short[] src, int off, int n) {
		ensureOut(outLen + n);
		System.arraycopy(src, off, out, outLen, n);
		outLen += n;
	}

	private void ensureIn(int needed) {
		if (needed > in.length)
			in = grow(in, in.length, inLen, needed);
	}

	private void ensureOut(int needed) {
		if (needed > out.length)
			out = grow(out, out.length, outLen, needed);
	}

	private static short[] grow(short[] data, int currentLen, int used, int needed) {
		// Doubling keeps repeated appends at amortized constant cost.
		short[] bigger = new short[Math.max(needed, currentLen * 2)];
		System.arraycopy(data, 0, bigger, 0, used);
		return bigger;
	}
}
