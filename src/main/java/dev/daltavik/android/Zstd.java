package dev.daltavik.android;

import java.io.IOException;
import java.util.Arrays;

/** Pure-Java Zstandard frame decoder. */
final class Zstd {
  private Zstd() {}

  private static final int MAGIC = 0xFD2FB528;
  private static final int BLOCK_MAX = 128 * 1024;
  static final String WINDOW_TOO_LARGE = "window too large to stream";

  private static IOException bad(String m) { return new IOException("zstd: " + m); }

  // Base values and extra-bit counts for the literal-length and match-length codes.
  private static final int[] LL_BASE = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,
      18,20,22,24,28,32,40,48,64,128,256,512,1024,2048,4096,8192,16384,32768,65536};
  private static final int[] LL_BITS = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,2,
      2,3,3,4,6,7,8,9,10,11,12,13,14,15,16};
  private static final int[] ML_BASE = new int[53];
  private static final int[] ML_BITS = new int[53];
  static {
    for (int i = 0; i < 32; i++) { ML_BASE[i] = i + 3; }
    int[] base = {35,37,39,41,43,47,51,59,67,83,99,131,259,515,1027,2051,4099,8195,
        16387,32771,65539};
    int[] extra = {1,1,1,1,2,2,3,3,4,4,5,7,8,9,10,11,12,13,14,15,16};
    for (int i = 0; i < 21; i++) {
      ML_BASE[i + 32] = base[i]; ML_BITS[i + 32] = extra[i];
    }
  }
  private static final short[] LL_DEF = {4,3,2,2,2,2,2,2,2,2,2,2,2,1,1,1,2,2,2,2,2,2,
      2,2,2,3,2,1,1,1,1,1,-1,-1,-1,-1};
  private static final short[] OF_DEF = {1,1,1,1,1,1,2,2,2,1,1,1,1,1,1,1,1,1,1,1,1,1,
      1,1,-1,-1,-1,-1,-1};
  private static final short[] ML_DEF = {1,4,3,2,2,2,2,2,2,1,1,1,1,1,1,1,1,1,1,1,1,1,
      1,1,1,1,1,1,1,1,
      1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,-1,-1,-1,-1,-1,-1,-1};

  /** Reads the frame-content size without decompressing. It returns -1 when the
   * frame leaves the size out. */
  public static long contentSize(byte[] data) throws IOException {
    return new Frame(data, 0, data.length).fcs;
  }

  /** Decompresses the zstd frame in the {@code len} bytes of {@code src} from {@code off}.
   * A {@code hint >= 0} stops decoding after the block that reaches that many bytes. */
  public static byte[] decode(byte[] src, int off, int len, long hint) throws IOException {
    Frame f = new Frame(src, off, len);
    return f.run(hint);
  }

  /** Decompresses the frame in the {@code len} bytes of {@code src} from {@code off} onto
   * {@code sink}, in chunks. A frame whose window is larger than {@code maxWindow} is refused. */
  public static long decodeTo(byte[] src, int off, int len, long maxWindow, Sink sink)
      throws IOException {
    Frame f = new Frame(src, off, len);
    if (f.window > maxWindow) {
      throw bad("window too large to stream (" + f.window + " bytes)");
    }
    return f.runTo(sink);
  }

  /** Receives decompressed bytes. */
  public interface Sink {
    void accept(byte[] buf, int off, int len);
  }

  /** Little-endian u32. */
  public static int le32(byte[] b, int o) {
    return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16)
        | ((b[o + 3] & 0xFF) << 24);
  }

  // --- FSE: a (baseline, extra-bits, symbol) entry for every state -----------

  public static final class Fse {
    final int log;
    final int[] sym;
    final int[] bits;
    final int[] base;

    public Fse(int log, int[] sym, int[] bits, int[] base) {
      this.log = log; this.sym = sym; this.bits = bits; this.base = base;
    }

    /** Build a decoding table from the normalised symbol counts. */
    public static Fse build(short[] freq, int n, int log) throws IOException {
      int size = 1 << log, mask = size - 1;
      int[] sym = new int[size];
      int[] bits = new int[size];
      int[] base = new int[size];
      int[] counter = new int[n];
      int hi = size - 1;
      for (int s = 0; s < n; s++) {
        int f = freq[s];
        if (f == -1) { sym[hi--] = s; counter[s] = 1; }
        else counter[s] = f;
      }
      int step = (size >> 1) + (size >> 3) + 3;
      int pos = 0;
      for (int s = 0; s < n; s++) {
        for (int i = 0; i < freq[s]; i++) {
          sym[pos] = s;
          do { pos = (pos + step) & mask; } while (pos > hi);
        }
      }
      if (pos != 0) throw bad("FSE table does not fill");
      for (int st = 0; st < size; st++) {
        int s = sym[st];
        int next = counter[s]++;
        int nb = log - (31 - Integer.numberOfLeadingZeros(next));
        bits[st] = nb;
        base[st] = (next << nb) - size;
      }
      return new Fse(log, sym, bits, base);
    }

    /** Reads {@code n} bits of a little-endian bitstream at bit {@code pos}. */
    private static int readBits(byte[] d, int off, int end, long pos, int n) {
      long acc = 0;
      int byteAt = (int) (pos >> 3);
      for (int i = 0; i < 4; i++) {
        int p = off + byteAt + i;
        long v = p < end ? (d[p] & 0xFFL) : 0;
        acc |= v << (8 * i);
      }
      return (int) ((acc >>> (pos & 7)) & ((1L << n) - 1));
    }

    /** Parse one distribution and build its table, advancing past it. */
    public static Fse read(byte[] d, int off, int end, int maxSym, int maxLog, int[] outLen)
        throws IOException {
      int log = 5 + readBits(d, off, end, 0, 4);
      if (log > maxLog) throw bad("FSE accuracy " + log + " over " + maxLog);
      int threshold = 1 << log;
      int remaining = threshold + 1;
      int nbBits = log + 1;
      long read = 4;                 // bit position in the description
      short[] freq = new short[maxSym + 1];
      int sym = 0;
      boolean pendingZero = false;
      while (remaining > 1 && sym <= maxSym) {
        if (pendingZero) {
          while (true) {
            int repeat = readBits(d, off, end, read, 2);
            read += 2;
            sym += repeat;
            if (repeat != 3) break;
          }
          if (sym > maxSym) throw bad("FSE zeros past the last symbol");
        }
        int max = threshold * 2 - 1;
        int small = max - remaining;
        int raw = readBits(d, off, end, read, nbBits);
        int count = raw & (threshold - 1);
        if (count < small) { read += nbBits - 1; }
        else {
          count = raw & max;
          if (count >= threshold) count -= small;
          read += nbBits;
        }
        int prob = count - 1;          // stored as prob + 1; -1 means "less than one"
        remaining -= Math.abs(prob);
        freq[sym++] = (short) prob;
        pendingZero = prob == 0;
        while (remaining < threshold) { nbBits--; threshold >>= 1; }
      }
      if (remaining != 1) throw bad("FSE counts do not add up");
      outLen[0] = (int) ((read + 7) >> 3);
      if (off + outLen[0] > end) throw bad("FSE description past its end");
      return build(freq, sym, log);
    }

    public static Fse rle(int s) {
      return new Fse(0, new int[]{s}, new int[]{0}, new int[]{0});
    }
  }

  // --- Huffman ----------------------------------------------------------------

  public static final class Huf {
    final int log;
    final int[] sym;
    final int[] bits;

    public Huf(int log, int[] sym, int[] bits) {
      this.log = log; this.sym = sym; this.bits = bits;
    }

    /** Parses the weight description at {@code d[off..end)} and builds a decoding table. */
    public static Huf read(byte[] d, int off, int end, int[] outLen) throws IOException {
      if (off >= end) throw bad("no Huffman tree");
      int head = d[off] & 0xFF;
      int[] weight = new int[256];
      int symbols;
      if (head < 128) {
        // FSE-compressed weights
        int comp = head;
        int p = off + 1;
        if (p + comp > end) throw bad("Huffman weights past the block");
        int[] fseLen = new int[1];
        Fse fse = Fse.read(d, p, p + comp, 255, 6, fseLen);
        BackBits b = new BackBits(d, p + fseLen[0], p + comp);
        int s1 = b.read(fse.log), s2 = b.read(fse.log);
        int n = 0;
        while (true) {
          weight[n++] = fse.sym[s1];
          s1 = fse.base[s1] + b.read(fse.bits[s1]);
          if (b.overflowed()) { weight[n++] = fse.sym[s2]; break; }
          if (n >= 255) throw bad("too many Huffman weights");
          weight[n++] = fse.sym[s2];
          s2 = fse.base[s2] + b.read(fse.bits[s2]);
          if (b.overflowed()) { weight[n++] = fse.sym[s1]; break; }
          if (n >= 255) throw bad("too many Huffman weights");
        }
        outLen[0] = 1 + comp;
        symbols = n;
      } else {
        // direct weights: one 4-bit weight per symbol
        int n = head - 127;
        int pairs = (head - 126) / 2;
        int p = off + 1;
        if (p + pairs > end) throw bad("Huffman weights past the block");
        for (int i = 0; i < n; i++) {
          int b = d[p + i / 2] & 0xFF;
          weight[i] = (i & 1) == 0 ? b >> 4 : b & 15;
        }
        outLen[0] = 1 + pairs;
        symbols = n;
      }
      long power = 0;
      for (int i = 0; i < symbols; i++) {
        if (weight[i] > 11) throw bad("Huffman weight " + weight[i]);
        if (weight[i] > 0) power += 1L << (weight[i] - 1);
      }
      if (power == 0) throw bad("empty Huffman tree");
      // The weights plus the last symbol (which the weights imply) must fill a
      // power-of-two sum of powers.
      int tableLog = 64 - Long.numberOfLeadingZeros(power);
      long rest = (1L << tableLog) - power;
      if (Long.bitCount(rest) != 1) throw bad("Huffman weights do not complete a tree");
      weight[symbols++] = 64 - Long.numberOfLeadingZeros(rest);
      if (tableLog > 11) throw bad("Huffman tree deeper than 11");

      // weight -> the symbols at that weight, in symbol order; code lengths follow
      int[] rank = new int[tableLog + 2];
      for (int i = 0; i < symbols; i++) rank[weight[i]]++;
      int[] pos = new int[tableLog + 2];
      int sum = 0;
      for (int w = 1; w <= tableLog; w++) {
        pos[w] = sum;
        sum += rank[w] << (w - 1);
      }
      int size = 1 << tableLog;
      int[] s = new int[size];
      int[] b = new int[size];
      for (int i = 0; i < symbols; i++) {
        int w = weight[i];
        if (w == 0) continue;
        int len = (1 << (w - 1));
        int at = pos[w];
        int end2 = at + len;
        for (int st = at; st < end2; st++) {
          s[st] = i;
          b[st] = tableLog + 1 - w;
        }
        pos[w] += len;
      }
      return new Huf(tableLog, s, b);
    }

    /** Decodes one stream into out[o..o+len). */
    public void stream(byte[] d, int off, int end, byte[] out, int o, int len) throws IOException {
      BackBits b = new BackBits(d, off, end);
      for (int i = 0; i < len; i++) {
        int idx = b.peek(log);
        out[o + i] = (byte) sym[idx];
        b.p -= bits[idx];
      }
      if (b.p != 0) throw bad("Huffman stream not used up");
    }
  }

  /** Reads bits from the end of a buffer backwards: the stream is read from its
   * high addresses down. */
  public static final class BackBits {
    final byte[] b;
    final int start;
    final int end;
    long p;       // bits not yet used

    public BackBits(byte[] b, int start, int end) throws IOException {
      this.b = b; this.start = start; this.end = end;
      if (end <= start) throw bad("empty bit stream");
      int last = b[end - 1] & 0xFF;
      if (last == 0) throw bad("bit stream without its end mark");
      p = (long) (end - start - 1) * 8 + (31 - Integer.numberOfLeadingZeros(last));
    }

    private long word(long at) {
      long acc = 0;
      for (int i = 7; i >= 0; i--) {
        long q = start + at + i;
        acc = (acc << 8) | (q < end ? b[(int) q] & 0xFFL : 0);
      }
      return acc;
    }

    public boolean overflowed() { return p < 0; }

    /** The next n bits without consuming them; past the start of the stream they read as zero. */
    public int peek(int n) {
      if (n == 0) return 0;
      long q = p - n;
      if (q >= 0) return (int) ((word(q >> 3) >>> (q & 7)) & ((1L << n) - 1));
      if (p <= 0) return 0;
      return (int) (word(0) & ((1L << p) - 1)) << (int) -q;
    }

    public int read(int n) { int v = peek(n); p -= n; return v; }
  }

  // --- frame ------------------------------------------------------------------

  public static final class Frame {
    final byte[] src;
    final int end;
    final boolean checksum;
    final long fcs;            // frame-content size, <0 when absent
    long window;               // the window the frame declares, whether or not the size is stated
    int pos;
    byte[] out;
    int op;
    long done;                 // bytes already flushed to sink, so the size check still holds
    Sink sink;                 // when set, the output is handed over in chunks, as it goes

    final int[] rep = {1, 4, 8};
    Huf huf;
    Fse ll;
    Fse of;
    Fse ml;

    byte[] lit = new byte[BLOCK_MAX];
    int litLen;

    public Frame(byte[] src, int off, int len) throws IOException {
      this.src = src;
      this.end = off + len;
      this.pos = off;
      if (len < 6 || le32(src, off) != MAGIC) throw bad("not a zstd frame");
      pos = off + 4;
      int fhd = src[pos++] & 0xFF;
      int fcsFlag = fhd >> 6;
      int singleSegment = (fhd >> 5) & 1;
      int didFlag = fhd & 3;
      if ((fhd & 8) != 0) throw bad("reserved bit set");
      checksum = (fhd & 4) != 0;
      long wd = 0;
      if (singleSegment == 0) { wd = src[pos++] & 0xFF; }
      int didLen = didFlag == 0 ? 0 : didFlag == 1 ? 1 : didFlag == 2 ? 2 : 4;
      long did = 0;
      for (int i = 0; i < didLen; i++) did |= (src[pos++] & 0xFFL) << (8 * i);
      if (did != 0) throw bad("needs a dictionary");
      int fcsLen = fcsFlag == 0 ? (singleSegment == 1 ? 1 : 0)
          : fcsFlag == 1 ? 2 : fcsFlag == 2 ? 4 : 8;
      long fs = 0;
      for (int i = 0; i < fcsLen; i++) fs |= (src[pos++] & 0xFFL) << (8 * i);
      if (pos > end) throw bad("frame header past the end");
      fcs = fcsLen == 0 ? -1 : fcsLen == 2 ? fs + 256 : fs;
      if (singleSegment == 1) {
        window = fcs;
      } else {
        long base = 1L << (10 + (wd >> 3));
        window = base + (base / 8) * (wd & 7);
      }
    }

    public byte[] run(long hint) throws IOException {
      long cap = fcs >= 0 ? fcs : -1;
      // A limit from the caller caps the first buffer at one block past it.
      if (hint >= 0) cap = cap < 0 || hint + BLOCK_MAX < cap ? hint + BLOCK_MAX : cap;
      if (cap < 0) cap = 1 << 20;
      if (cap > 2147483631) throw bad("content too large to read into memory");
      // The declared size is only what the header states; the first buffer is no larger
      // than the default guess, and room() grows it as the blocks arrive.
      out = new byte[(int) Math.min(cap, 1 << 20)];
      return body(hint);
    }

    /** Decodes the frame a chunk at a time, handing each chunk to {@code sink} and keeping
     * only {@code window} bytes of history, then verifies the size the frame declared. */
    public long runTo(Sink dst) throws IOException {
      sink = dst;
      long w = Math.min(window, fcs < 0 ? window : fcs) + 2 * BLOCK_MAX;
      if (w > 2147483631) throw bad("window too large to stream");
      out = new byte[(int) w];
      body(-1);
      sink.accept(out, 0, op);
      done += op;
      if (fcs >= 0 && done != fcs) {
        throw bad("content is " + done + " bytes, the header says " + fcs);
      }
      return done;
    }

    /** {@code limit >= 0} stops after whole blocks once the output reaches it and returns
     * what has been decoded so far, without checking the declared size. */
    private byte[] body(long limit) throws IOException {
      boolean last;
      do {
        if (pos + 3 > end) throw bad("block header past the end");
        int h = (src[pos] & 0xFF) | ((src[pos + 1] & 0xFF) << 8)
            | ((src[pos + 2] & 0xFF) << 16);
        pos += 3;
        last = (h & 1) != 0;
        int type = (h >> 1) & 3;
        int size = h >>> 3;
        if (type == 0) {                       // raw
          if (pos + size > end) throw bad("raw block past the end");
          room(size);
          System.arraycopy(src, pos, out, op, size);
          op += size; pos += size;
        } else if (type == 1) {                // RLE
          if (pos + 1 > end) throw bad("RLE block past the end");
          room(size);
          Arrays.fill(out, op, op + size, src[pos]);
          op += size; pos += 1;
        } else if (type == 2) {                // compressed
          if (size > BLOCK_MAX || pos + size > end) throw bad("compressed block too large or past the end");
          block(pos, pos + size);
          pos += size;
        } else throw bad("reserved block type");
        if (!last && limit >= 0 && op >= limit) return Arrays.copyOf(out, op);
      } while (!last);
      if (sink != null) return null;           // the caller already has every byte
      if (fcs >= 0 && op != fcs) {
        throw bad("content is " + op + " bytes, the header says " + fcs);
      }
      return op == out.length ? out : Arrays.copyOf(out, op);
    }

    /** Makes sure {@code n} more bytes fit, growing the output if a frame that left its
     * size out turns out to be bigger than the first guess. It fails when a frame
     * declaring a size asks for one more byte than it promised. */
    private void room(int n) throws IOException {
      if (op + (long) n <= out.length) return;
      if (sink != null) {
        // Hand everything but the last window's worth of bytes to the sink, and keep
        // those for later matches to copy from.
        int keep = (int) Math.min(op, window);
        sink.accept(out, 0, op - keep);
        done += op - keep;
        System.arraycopy(out, op - keep, out, 0, keep);
        op = keep;
        if (fcs >= 0 && done + keep + n > fcs) throw bad("content larger than the header says");
        if (keep + n > out.length) throw bad("a block larger than the buffer");
        return;
      }
      if (fcs >= 0 && op + (long) n > fcs) throw bad("content larger than the header says");
      long want = Math.max((long) out.length * 2, op + (long) n);
      if (fcs >= 0) want = Math.min(want, fcs);
      if (want > 2147483631) throw bad("content too large to read into memory");
      out = Arrays.copyOf(out, (int) want);
    }

    private void block(int off, int end2) throws IOException {
      int secEnd = literals(off, end2);
      sequences(secEnd, end2);
    }

    /** Decodes the literals section; returns the offset where sequences start. */
    private int literals(int off, int end2) throws IOException {
      if (off >= end2) throw bad("empty block");
      int b0 = src[off] & 0xFF;
      int type = b0 & 3;
      int sizeFormat = (b0 >> 2) & 3;
      int regen, comp, hdr, streams = 1;
      if (type == 0 || type == 1) {            // raw / RLE
        if ((sizeFormat & 1) == 0) { regen = b0 >> 3; hdr = 1; }
        else if (sizeFormat == 1) { regen = (b0 >> 4) + ((src[off + 1] & 0xFF) << 4); hdr = 2; }
        else { regen = (b0 >> 4) + ((src[off + 1] & 0xFF) << 4) + ((src[off + 2] & 0xFF) << 12); hdr = 3; }
        if (regen > BLOCK_MAX) throw bad("literals too large");
        off += hdr;
        if (type == 0) {                        // raw bytes
          if (off + regen > end2) throw bad("raw literals past the block");
          System.arraycopy(src, off, lit, 0, regen);
          litLen = regen;
          return off + regen;
        }
        // RLE
        if (off + 1 > end2) throw bad("RLE literals past the block");
        Arrays.fill(lit, 0, regen, src[off]);
        litLen = regen;
        return off + 1;
      } else {                                  // compressed / treeless
        if (sizeFormat == 0) {
          int v = b0 | ((src[off + 1] & 0xFF) << 8) | ((src[off + 2] & 0xFF) << 16);
          regen = (v >> 4) & 0x3FF; comp = (v >> 14) & 0x3FF; hdr = 3; streams = 1;
        } else if (sizeFormat == 1) {
          int v = (b0) | ((src[off + 1] & 0xFF) << 8) | ((src[off + 2] & 0xFF) << 16);
          regen = (v >> 4) & 0x3FF; comp = (v >> 14) & 0x3FF; hdr = 3; streams = 4;
        } else if (sizeFormat == 2) {
          long v = (le32(src, off) & 0xFFFFFFFFL);
          regen = (int) ((v >> 4) & 0x3FFF); comp = (int) ((v >> 18) & 0x3FFF); hdr = 4; streams = 4;
        } else {
          long v = (le32(src, off) & 0xFFFFFFFFL) | ((src[off + 4] & 0xFFL) << 32);
          regen = (int) ((v >> 4) & 0x3FFFF); comp = (int) ((v >> 22) & 0x3FFFF); hdr = 5; streams = 4;
        }
        if (regen > BLOCK_MAX) throw bad("literals too large");
      }
      off += hdr;
      if (off + comp > end2) throw bad("compressed literals past the block");

      int cur = off;
      if (type == 2) {                          // a new Huffman tree
        int[] used = new int[1];
        huf = Huf.read(src, cur, off + comp, used);
        cur += used[0];
      } else if (huf == null) throw bad("treeless literals without an earlier tree");

      if (streams == 4) {
        if (cur + 6 > off + comp) throw bad("no jump table");
        int s1 = u16(cur), s2 = u16(cur + 2), s3 = u16(cur + 4);
        cur += 6;
        int seg = (regen + 3) / 4;
        int last = regen - seg * 3;
        if (last < 0) throw bad("bad jump table");
        int e1 = cur + s1, e2 = e1 + s2, e3 = e2 + s3;
        if (e3 > off + comp) throw bad("bad jump table");
        huf.stream(src, cur, e1, lit, 0, seg);
        huf.stream(src, e1, e2, lit, seg, seg);
        huf.stream(src, e2, e3, lit, seg * 2, seg);
        huf.stream(src, e3, off + comp, lit, seg * 3, last);
      } else {
        huf.stream(src, cur, off + comp, lit, 0, regen);
      }
      litLen = regen;
      return off + comp;
    }

    private int u16(int o) { return (src[o] & 0xFF) | ((src[o + 1] & 0xFF) << 8); }

    private void sequences(int off, int end2) throws IOException {
      if (off >= end2) throw bad("no sequences section");
      int nbSeq = src[off++] & 0xFF;
      if (nbSeq >= 128) {
        if (nbSeq < 255) { nbSeq = ((nbSeq - 128) << 8) + (src[off++] & 0xFF); }
        else { nbSeq = (src[off++] & 0xFF); nbSeq += (src[off++] & 0xFF) << 8; nbSeq += 0x7F00; }
      }
      int mode;
      if (nbSeq == 0) {
        // no sequences: the rest is literals, appended whole
        room(litLen);
        System.arraycopy(lit, 0, out, op, litLen);
        op += litLen;
        return;
      }
      if (off >= end2) throw bad("no compression modes");
      mode = src[off++] & 0xFF;
      if ((mode & 3) != 0) throw bad("reserved sequence mode bits");

      int[] cursor = new int[]{off};
      ll = table(mode >> 6, cursor, end2, LL_DEF, 6, 35, 9, ll, "literal lengths");
      of = table((mode >> 4) & 3, cursor, end2, OF_DEF, 5, 31, 8, of, "offsets");
      ml = table((mode >> 2) & 3, cursor, end2, ML_DEF, 6, 52, 9, ml, "match lengths");

      BackBits b = new BackBits(src, cursor[0], end2);
      int iLl = b.read(ll.log);
      int iOf = b.read(of.log);
      int iMl = b.read(ml.log);

      int lit = 0;
      for (int seq = 0; seq < nbSeq; seq++) {
        int llCode = ll.sym[iLl];
        int ofCode = of.sym[iOf];
        int mlCode = ml.sym[iMl];
        if (ofCode > 31) throw bad("offset code " + ofCode);
        long offVal = (1L << ofCode) + b.read(ofCode);
        int matchLen = ML_BASE[mlCode] + b.read(ML_BITS[mlCode]);
        int litLenSeq = LL_BASE[llCode] + b.read(LL_BITS[llCode]);
        long offset;
        if (offVal > 3) {
          offset = offVal - 3;
          rep[2] = rep[1]; rep[1] = rep[0]; rep[0] = (int) offset;
        } else {
          int idx = (int) offVal - 1 + (litLenSeq == 0 ? 1 : 0);
          if (idx == 0) offset = rep[0];
          else {
            offset = idx == 3 ? rep[0] - 1L : rep[idx];
            if (idx != 1) rep[2] = rep[1];
            rep[1] = rep[0]; rep[0] = (int) offset;
          }
        }
        // the states for the next sequence
        if (seq + 1 < nbSeq) {
          iLl = ll.base[iLl] + b.read(ll.bits[iLl]);
          iMl = ml.base[iMl] + b.read(ml.bits[iMl]);
          iOf = of.base[iOf] + b.read(of.bits[iOf]);
        }
        if (lit + litLenSeq > litLen) throw bad("sequence takes more literals than the block has");
        room(litLenSeq + matchLen);
        System.arraycopy(this.lit, lit, out, op, litLenSeq);
        op += litLenSeq; lit += litLenSeq;
        if (offset <= 0 || offset > op) throw bad("match offset " + offset + " before the start");
        int from = (int) (op - offset);
        if (offset >= matchLen) { System.arraycopy(out, from, out, op, matchLen); op += matchLen; }
        else for (int i = 0; i < matchLen; i++) out[op++] = out[from + i];
      }
      if (b.p != 0) throw bad("sequence stream not used up");
      room(litLen - lit);
      System.arraycopy(this.lit, lit, out, op, litLen - lit);
      op += litLen - lit;
    }

    /** Reads one sequence-code table mode and returns its FSE table. */
    private Fse table(int mode, int[] off, int end2, short[] def, int defLog, int maxSym,
                      int maxLog, Fse prev, String what) throws IOException {
      switch (mode) {
        case 0: return Fse.build(def, def.length, defLog);
        case 1: {
          int p = off[0];
          if (p >= end2) throw bad(what + " RLE past the block");
          off[0] = p + 1;
          int s = src[p] & 0xFF;
          if (s > maxSym) throw bad(what + " RLE symbol " + s);
          return Fse.rle(s);
        }
        case 2: {
          int[] used = new int[1];
          Fse t = Fse.read(src, off[0], end2, maxSym, maxLog, used);
          off[0] += used[0];
          return t;
        }
        default:
          if (prev == null) throw bad(what + " repeats a table there is not");
          return prev;
      }
    }
  }
}
