/*
 * Holds a signed time as whole seconds plus nanoseconds. The two-int constructor normalizes these
 * so both parts share one sign and the nanosecond part stays under one billion in magnitude.
 * Conversions from doubles, milliseconds, strings and sample frames all end in that constructor,
 * while the arithmetic and text methods read the two fields back. Negative values are mostly
 * handled by inverting, working on the positive value and putting the sign back, so rounding and
 * formatting are mirrored about zero. The text methods share one seconds writer that can produce
 * hours:minutes:seconds.
 */
package com.solrino.wave.base;

/** A RealTime represents an instant or duration of time in an
 * absolute representation to nanosecond resolution.
 */
public class RealTime implements Comparable<RealTime>
{
    public enum TimeToTextMode
    {
        TimeToTextMs,
        TimeToTextUs,
        TimeToText24Frame,
        TimeToText25Frame,
        TimeToText30Frame,
        TimeToText50Frame,
        TimeToText60Frame
    }
    /** Returns the integral number of seconds in the RealTime.
     */
    public int getSec() { return sec; }
    /** Returns the integral number of nanoseconds in the RealTime.
     */
    public int getNanosec() { return nsec; }
    /** Returns the integral number of microseconds in the RealTime.
     */
    public int getMicrosec() { return nsec / 1000; }
    /** Returns the integral number of milliseconds in the RealTime.
     */
    public int getMillisec() { return nsec / 1000000; }

    public RealTime() { this.sec = 0; this.nsec = 0; }

    /**
     * Constructor using seconds and nanoseconds
     * @param s seconds
     * @param n nanoseconds
     */
    public RealTime(int s, int n)
    {
        this.sec = s;
        this.nsec = n;
        // Whole seconds are first carried out of nsec, then for a nonzero sec the sign of nsec is
        // brought into line with sec. For example (1, -200000000) becomes (0, 800000000), (-1,
        // 300000000) becomes (0, -700000000) and (0, 1500000000) becomes (1, 500000000). When sec
        // ends at zero the sign lives only in nsec, so (0, -5) is a negative time.
        if (sec == 0)
        {
            while (nsec <= -ONE_BILLION)
            {
                nsec += ONE_BILLION;
                sec--;
            }
            while (nsec >= ONE_BILLION)
            {
                nsec -= ONE_BILLION;
                sec++;
            }
        }
        else if (sec < 0)
        {
            while (nsec <= -ONE_BILLION)
            {
                nsec += ONE_BILLION;
                sec--;
            }
            while (nsec > 0 && sec < 0)
            {
                nsec -= ONE_BILLION;
                sec++;
            }
        }
        else // sec must be > 0
        {
            while (nsec >= ONE_BILLION)
            {
                nsec -= ONE_BILLION;
                sec++;
            }
            while (nsec < 0 && sec > 0)
            {
                nsec += ONE_BILLION;
                sec--;
            }
        }
    }
    /**
     * Copy Constructor
     * @param r
     */
    public RealTime(RealTime r)
    {
        // No normalizing is needed because the source was already normalized when it was built.
        this.sec = r.sec;
        this.nsec = r.nsec;
    }

    /**
     * Creates a RealTime from a value in seconds, rounded to the nearest nanosecond.
     */
    public static RealTime fromSeconds(double sec) {
        if (sec >= 0.0) {
            // Adding 0.5 rounds the fraction to the nearest nanosecond, so 1.25 gives (1,
            // 250000000). A fraction that rounds up to one billion is carried into the seconds by
            // the constructor.
            return new RealTime((int)(sec), (int)(((sec) - (int)(sec)) * 1000000000.0 + 0.5));
        } else {
            // Mirrors the positive case so rounding is symmetric: -1.25 becomes (-1, -250000000).
            return fromSeconds(-sec).invert();
        }
    }

    public static RealTime fromMilliseconds(int msec) {
        // Java's truncating division and remainder give both parts the sign of msec, so -1500
        // becomes (-1, -500000000).
        return new RealTime(msec/1000, (msec%1000) * 1000000);
    }


    /**
     * Return this RealTime as a real value in seconds.
     * @return
     */
    public double toDouble()
    {
        double d = sec;
        d += nsec / 1000000000.0;
        return d;
    }

    public RealTime invert()
    {
        // Negating both parts keeps the shared-sign invariant, so the constructor has nothing to
        // carry.
        return new RealTime(-sec, -nsec);
    }

    public RealTime multiply(int m)
    {
        // The fraction and the whole seconds are scaled separately, summed as seconds, and then
        // rounded to the nanosecond by fromSeconds.
        double t = (nsec / 1000000000.0) * m;
        t += (double)(sec * m);
        return fromSeconds(t);
    }

    public RealTime divide(int d)
    {
        // Only the leftover seconds pass through a double. For 7 s divided by 2: secdiv is 3,
        // secrem is 1 and nsecdiv is 500000000, which gives 3.5 s, with the nanoseconds rounded
        // half up.
        int secdiv = sec / d;
        int secrem = sec % d;
        double nsecdiv = (nsec + (1000000000.0 * secrem)) / (double)d;
        return new RealTime(secdiv, (int)(nsecdiv + 0.5));
    }

    public RealTime multiply(double m)
    {
        double t = (nsec / 1000000000.0) * m;
        t += (double)sec * m;
        return fromSeconds(t);
    }

    public RealTime divide(double d)
    {
        double t = (nsec / 1000000000.0) / d;
        t += (double)sec / d;
        return fromSeconds(t);
    }

    public double divide(RealTime r)
    {
        // Both values are compared as total nanoseconds in doubles. A zero divisor returns 0.0
        // rather than infinity or NaN.
        double lTotal = ((double)sec * 1000000000.0) + nsec;
        double rTotal = ((double)r.sec * 1000000000.0) + r.nsec;
        return (rTotal == 0.0) ? 0.0 : (lTotal / rTotal);
    }

    public static RealTime fromString(String s) {

        boolean negative = false;
        // Section 0 means no digit has been seen yet, 1 means inside the integer digits and 2
        // means after the point. Whitespace is skipped anywhere, and the first unexpected
        // character ends parsing, so the rest of the string is ignored.
        int section = 0;
        String ssec = "";
        String snsec = "";

        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);

            if (Character.isWhitespace(c))
            {
                continue;
            }

            if (section == 0)
            {
                if (c == '-')
                {
                    negative = true;
                }
                else if (Character.isDigit(c))
                {
                    section = 1;
                    ssec = ssec + c;
                }
                else if (c == '.')
                {
                    section = 2;
                }
                else
                {
                    break;
                }
            }
            else if (section == 1) // before "."
            {
                if (c == '.')
                {
                    section = 2;
                }
                else if (Character.isDigit(c))
                {
                    ssec = ssec + c;
                }
                else
                {
                    break;
                }
            }
            else if (section == 2) // after "."
            {
                if (Character.isDigit(c))
                {
                    snsec = snsec + c;
                }
                else
                {
                    break;
                }
            }
        }
        // pad or cut the fraction to nine digits of nanoseconds
        while (snsec.length() < 9)
        {
            snsec = snsec + '0';
        }
        // "1.5" yields "500000000". Fractions longer than nine digits are truncated, not rounded.
        snsec = snsec.substring(0, 9);

        int sec = Integer.parseInt(ssec);
        int nsec = Integer.parseInt(snsec);

        // The sign goes on both parts so the constructor sees a consistent pair: "-2.25" becomes
        // (-2, -250000000).
        if (negative)
        {
            sec = -sec;
            nsec = -nsec;
        }

        return new RealTime(sec, nsec);
    }

    public String toText(boolean fixedDp) {

        if (isNegative())
        {
            return "-" + invert().toText(fixedDp);
        }

        String text;
        boolean hms = true;
        TimeToTextMode p = TimeToTextMode.TimeToTextMs;

        int fps = 0;

        switch (p) {

            case TimeToTextUs: fps = 1000000; break;
            case TimeToText24Frame: fps = 24; break;
            case TimeToText25Frame: fps = 25; break;
            case TimeToText30Frame: fps = 30; break;
            case TimeToText50Frame: fps = 50; break;
            case TimeToText60Frame: fps = 60; break;
            default: break;
        }

        // A nonzero frame rate selects frame-suffixed text; zero selects millisecond text.
        if (fps != 0) {

            text = toFrameText(fps, hms);
        }
        else
        {
            text = toMSText(fixedDp, hms);
        }
        return text;
    }

    public String toMSText(boolean fixedDp, boolean hms)
    {

        if (isNegative())
        {
            return "-" + invert().toMSText(fixedDp, hms);
        }

        StringBuilder out = new StringBuilder();

        writeSecPart(out, hms, sec);

        // Anything below one millisecond is truncated from the text.
        int ms = getMillisec();

        // Digits are written one at a time, and trailing zeros are dropped unless fixedDp is set.
        // For 1.05 s, ms is 50, which writes ".0" and then "5", giving "1.05", or "1.050" with
        // fixedDp. For 1.105 s it gives "1.105".
        if (ms != 0) {
            out.append(".");
            out.append(ms / 100);
            ms = ms % 100;
            if (ms != 0) {
                out.append(ms / 10);
                ms = ms % 10;
            } else if (fixedDp) {
                out.append("0");
            }
            if (ms != 0) {
                out.append(ms);
            } else if (fixedDp) {
                out.append("0");
            }
        } else if (fixedDp) {
            out.append(".000");
        }
        return out.toString();
    }


    /**
     * Formats the time with a frame number suffix.
     * @param fps frames per second
     * @param hms whether to write the seconds as hours:minutes:seconds
     * @return the formatted text
     */
    public String toFrameText(int fps, boolean hms)
    {
        if (isNegative())
        {
            return "-" + invert().toFrameText(fps, hms);
        }

        StringBuilder out = new StringBuilder();

        writeSecPart(out, hms, sec);

        // The product is taken in a long because nsec times a large rate would overflow an int;
        // the division floors it to the frame index.
        long fbig = nsec;
        fbig *= fps;
        int f = (int)(fbig / ONE_BILLION);
        int div = 1;
        // div ends as the highest power of ten in fps - 1, which sets a zero-padded digit count.
        // At 25 fps div is 10, so 0.1 s writes ":02" and 0.5 s writes ":12".
        int n = fps - 1;

        while ((n /= 10) != 0)
        {
            div *= 10;
        }

        out.append(":");
        int d = 0;
        while (div != 0)
        {
            d = f / div;
            d = d % 10;
            out.append(d);
            div /= 10;
        }

        return out.toString();
    }

    public String toSecText() {

        if (isNegative()) {
            return "-" + invert().toSecText();
        }

        StringBuilder out = new StringBuilder();
        writeSecPart(out, true, sec);

        // The fraction is dropped and the unit letter is added only below a minute: 7 s gives
        // "7s", while 65 s gives "1:05".
        if (sec < 60) {
            out.append("s");
        }

        return out.toString();
    }

    static public long realTime2Frame(RealTime time, double sampleRate) {
        if (time.isNegative()) {
            return -realTime2Frame(time.invert(), sampleRate);
        }
        double s = ((double)time.sec + ((double)time.nsec / 1000000000.0));
        // Rounds to the nearest frame, so 1.5 s at 44100 gives frame 66150; negative times are
        // mirrored through the recursion above.
        return (long)(s * sampleRate + 0.5);
    }

    static public RealTime frame2RealTime(long frame, double sampleRate) {
        // An integral rate takes the long-division path so the whole seconds are exact.
        if (sampleRate == (int)sampleRate) {
            return frame2RealTime_i(frame, (int)sampleRate);
        } else {
            double sec = ((double)frame / sampleRate);
            return fromSeconds(sec); // does rounding
        }
    }

    /** RealTime zero value. */
    static public final RealTime zeroTime = new RealTime();

    @Override
    public int compareTo(RealTime o) {
        // Comparing sec first and then nsec is a valid order only because normalization gives both
        // parts the same sign.
        if (sec == o.sec) {
            if (nsec < o.nsec) return -1;
            if (nsec > o.nsec) return 1;
            return 0;
        }
        return sec < o.sec ? -1 : 1;
    }

    private boolean isNegative() {
        // The time is negative when zero compares greater than it, for example (0, -5).
        return zeroTime.compareTo(this) > 0;
    }


    private static final int ONE_BILLION = 1000000000;


    private int sec;
    private int nsec;



    static private RealTime frame2RealTime_i(long frame, long iSampleRate) {
        if (frame < 0) {
            return frame2RealTime_i(-frame, iSampleRate).invert();
        }

        // Frame 66150 at 44100 gives sec 1 and a remainder of 22050, which becomes nsec 500000000.
        int sec = (int)(frame / iSampleRate);
        frame -= sec * iSampleRate;
        int nsec = (int)(((double)frame / iSampleRate) * 1000000000.0 + 0.5);
        return new RealTime(sec, nsec);
    }



    private static void writeSecPart(StringBuilder out, boolean hms, int sec) {

        // 3725 s gives "1:02:05", 65 s gives "1:05" and 7 s gives "7". Minutes are zero-padded
        // only when hours are present. Without hms only the bare seconds count is written.
        if (hms) {
            if (sec >= 3600) {
                out.append(sec / 3600).append(":");
            }
            if (sec >= 60) {
                int minutes = (sec % 3600) / 60;
                if (sec >= 3600 && minutes < 10) {
                    out.append("0");
                }
                out.append(minutes).append(":");
            }
            if (sec >= 10) {
                out.append(sec % 60 / 10);
            }
            out.append(sec % 10);
        } else {
            out.append(sec);
        }
    }
}
