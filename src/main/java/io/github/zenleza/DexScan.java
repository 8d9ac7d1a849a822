/*
 * Reads every top-level classes*.dex file in a zip archive, indexes each file's classes, fields
 * and methods, and then matches structural patterns to map fixed keys to class and member names.
 * read calls parse once per dex file; parse fills the shared classes map and allMethods list,
 * while each Dex keeps its own string, type, proto and method tables that instruction indices
 * point into. Method bodies are decoded by code on every query call rather than cached. resolve
 * must run after read, later patterns reuse types found by earlier ones, and the first value
 * stored under a key is kept.
 */
package io.github.zenleza;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Minimal Dalvik bytecode reader — just enough to scan method bodies for the constants and
 * types each class pattern keys off. Method bodies are decoded on demand into
 * length-decoded instruction lists.
 */
final class DexScan {

    /** 32-bit constants loaded by the composable methods that are looked up. */
    static final int KEY_UNDO_BAR = -1593035142;
    static final int KEY_PEN = 287371071;
    static final int KEY_TOOL = 430381793;
    static final int KEY_DONE = 643694645;
    static final int KEY_TOOLBAR_ROW = 268564011;

    /**
     * Keyed by type descriptor; a descriptor defined in more than one dex file keeps the class
     * parsed last.
     */
    final Map<String, Cls> classes = new HashMap<>();
    /**
     * Spans all dex files in parse order, and that order decides which candidate wins in every
     * first-match search in resolve.
     */
    final List<Mth> allMethods = new ArrayList<>();

    /**
     * desc and sup are descriptors such as Lcom/foo/Bar;, and sup is null when the class has no
     * superclass.
     */
    static final class Cls {
        String desc;
        String sup;
        String[] ifaces = new String[0];
        final List<Fld> fields = new ArrayList<>();
        final List<Mth> methods = new ArrayList<>();
    }

    static final class Fld {
        String type;
        boolean isStatic;
    }

    /**
     * dex is kept because the indices inside this method's body refer to that file's own tables;
     * codeOff of 0 means the method has no body.
     */
    static final class Mth {
        Cls owner;
        String name;
        boolean isStatic;
        String ret;
        String[] params;
        Dex dex;
        int codeOff;

        /**
         * Builds a descriptor signature, e.g. params {"I", "Ljava/lang/String;"} with ret "V"
         * gives "(ILjava/lang/String;)V", which find compares against.
         */
        String sig() {
            StringBuilder s = new StringBuilder("(");
            for (String p : params) s.append(p);
            return s.append(')').append(ret).toString();
        }
    }

    /**
     * Only the field matching the opcode is filled; the other stays 0.
     */
    static final class Insn {
        int op;
        int index;       // const-string index / method / field id / type id
        long literal;    // const/32 value
    }

    /** Scans every top-level classes*.dex entry of the zip file. */
    static DexScan read(String path) throws Exception {
        DexScan scan = new DexScan();
        ZipFile zip = new ZipFile(path);
        try {
            Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                ZipEntry e = it.nextElement();
                String n = e.getName();
                // Skips entries in subdirectories, so a nested path such as a/classes.dex is
                // ignored.
                if (!n.startsWith("classes") || !n.endsWith(".dex") || n.contains("/")) continue;
                InputStream in = zip.getInputStream(e);
                // getSize can be -1 when unknown, so the buffer starts at no less than 64 KiB.
                ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.max(e.getSize(), 65536));
                byte[] buf = new byte[65536];
                for (int r; (r = in.read(buf)) > 0; ) bo.write(buf, 0, r);
                in.close();
                // Each file is parsed into the same DexScan, so zip entry order feeds the
                // first-match rules in resolve.
                scan.parse(new Dex(bo.toByteArray()));
            }
        } finally {
            zip.close();
        }
        return scan;
    }

    static final class Dex {
        final byte[] d;
        /**
         * Shared by uleb and mutf8; parse resets it before reading each class's data, since mutf8
         * leaves it just past a string's length prefix.
         */
        int pos; // ULEB cursor
        String[] strings;
        String[] types;
        int[] protoRet, fieldType;
        String[][] protoParams;
        int[] methodClass, methodProto, methodName;
        final Map<String, Integer> stringIndex = new HashMap<>();

        Dex(byte[] d) {
            this.d = d;
        }

        /**
         * Little-endian, as all dex fields are.
         */
        int u16(int o) {
            return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8);
        }

        int u32(int o) {
            return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8)
                    | ((d[o + 2] & 0xff) << 16) | ((d[o + 3] & 0xff) << 24);
        }

        /**
         * Reads an unsigned LEB128 value at pos and advances pos; e.g. bytes E5 8E 26 give 0x65 +
         * (0x0E << 7) + (0x26 << 14) = 624485.
         */
        int uleb() {
            int result = 0, shift = 0, b;
            do {
                b = d[pos++] & 0xff;
                result |= (b & 0x7f) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            return result;
        }

        /**
         * Reads the UTF-16 length, then decodes one-, two- and three-byte MUTF-8 forms; e.g. C3 A9
         * gives (0x03 << 6) | 0x29 = 233.
         */
        String mutf8(int off) {
            pos = off;
            int len = uleb(), p = pos;
            char[] c = new char[len];
            for (int i = 0; i < len; i++) {
                int a = d[p++] & 0xff;
                if (a < 0x80) c[i] = (char) a;
                else if ((a & 0xe0) == 0xc0) c[i] = (char) ((a & 0x1f) << 6 | (d[p++] & 0x3f));
                else {
                    c[i] = (char) ((a & 0x0f) << 12 | (d[p++] & 0x3f) << 6 | (d[p++] & 0x3f));
                }
            }
            return new String(c);
        }

        /**
         * A type list is a u32 count followed by u16 type indices; offset 0 stands for an empty
         * list, which is why it returns an empty array rather than reading.
         */
        String[] typeList(int off) {
            if (off == 0) return new String[0];
            int n = u32(off);
            String[] out = new String[n];
            for (int i = 0; i < n; i++) out[i] = types[u16(off + 4 + i * 2)];
            return out;
        }
    }

    /**
     * The header holds size/offset pairs for the string, type, proto, field, method and class-def
     * ID tables at the fixed offsets read here.
     */
    void parse(Dex d) {
        int sSize = d.u32(0x38), sOff = d.u32(0x3c);
        int tSize = d.u32(0x40), tOff = d.u32(0x44);
        int pSize = d.u32(0x48), pOff = d.u32(0x4c);
        int fSize = d.u32(0x50), fOff = d.u32(0x54);
        int mSize = d.u32(0x58), mOff = d.u32(0x5c);
        int cSize = d.u32(0x60), cOff = d.u32(0x64);

        // Tables are built in dependency order: types index strings, and protos and class defs
        // resolve through types, so this order cannot change.
        d.strings = new String[sSize];
        for (int i = 0; i < sSize; i++) {
            d.strings[i] = d.mutf8(d.u32(sOff + i * 4));
            d.stringIndex.put(d.strings[i], i);
        }
        d.types = new String[tSize];
        for (int i = 0; i < tSize; i++) d.types[i] = d.strings[d.u32(tOff + i * 4)];

        d.protoRet = new int[pSize];
        d.protoParams = new String[pSize][];
        for (int i = 0; i < pSize; i++) {
            // Each proto ID is 12 bytes: shorty index, return type index at +4, parameter list
            // offset at +8.
            int o = pOff + i * 12;
            d.protoRet[i] = d.u32(o + 4);
            d.protoParams[i] = d.typeList(d.u32(o + 8));
        }
        d.fieldType = new int[fSize];
        // Field IDs are 8 bytes and only the u16 type index at +2 is kept.
        for (int i = 0; i < fSize; i++) d.fieldType[i] = d.u16(fOff + i * 8 + 2);
        d.methodClass = new int[mSize];
        d.methodProto = new int[mSize];
        d.methodName = new int[mSize];
        for (int i = 0; i < mSize; i++) {
            // Method IDs are 8 bytes: u16 class, u16 proto, u32 name string index.
            int o = mOff + i * 8;
            d.methodClass[i] = d.u16(o);
            d.methodProto[i] = d.u16(o + 2);
            d.methodName[i] = d.u32(o + 4);
        }

        for (int i = 0; i < cSize; i++) {
            // Class defs are 32 bytes: class type at +0, superclass at +8, interfaces at +12 and
            // class data offset at +24.
            int o = cOff + i * 32;
            Cls c = new Cls();
            c.desc = d.types[d.u32(o)];
            int sup = d.u32(o + 8);
            // 0xffffffff is the no-index marker, used when there is no superclass.
            c.sup = sup == 0xffffffff ? null : d.types[sup];
            c.ifaces = d.typeList(d.u32(o + 12));
            // Class data offset 0 means the class declares no fields or methods, so it is recorded
            // with empty lists.
            int dataOff = d.u32(o + 24);
            if (dataOff != 0) {
                d.pos = dataOff;
                int sFields = d.uleb(), iFields = d.uleb(), dMeth = d.uleb(), vMeth = d.uleb();
                int idx = 0;
                for (int k = 0; k < sFields + iFields; k++) {
                    // Field and method indices are delta-encoded, and the delta chain restarts at
                    // the first instance field (and below at the first virtual method), so idx
                    // resets there.
                    if (k == sFields) idx = 0;
                    idx += d.uleb();
                    d.uleb(); // access flags
                    Fld f = new Fld();
                    f.type = d.types[d.fieldType[idx]];
                    f.isStatic = k < sFields;
                    c.fields.add(f);
                }
                idx = 0;
                for (int k = 0; k < dMeth + vMeth; k++) {
                    if (k == dMeth) idx = 0;
                    idx += d.uleb();
                    // The code offset is read before building the method so the cursor stays
                    // aligned for the next entry.
                    int access = d.uleb(), code = d.uleb();
                    Mth m = new Mth();
                    m.dex = d;
                    m.owner = c;
                    m.name = d.strings[d.methodName[idx]];
                    int proto = d.methodProto[idx];
                    m.ret = d.types[d.protoRet[proto]];
                    m.params = d.protoParams[proto];
                    // 0x8 is the static access flag.
                    m.isStatic = (access & 0x8) != 0;
                    m.codeOff = code;
                    c.methods.add(m);
                    allMethods.add(m);
                }
            }
            classes.put(c.desc, c);
        }
    }

    /**
     * Returns an empty list for methods without a body; otherwise walks insns_size code units from
     * the code item, which starts 16 bytes in with insns_size at +12.
     */
    static List<Insn> code(Mth m) {
        List<Insn> out = new ArrayList<>();
        if (m.codeOff == 0) return out;
        Dex d = m.dex;
        int insnsSize = d.u32(m.codeOff + 12);
        int insns = m.codeOff + 16;
        for (int i = 0; i < insnsSize; ) {
            int u = d.u16(insns + i * 2);
            int op = u & 0xff, width = 1;
            // Opcode 0 with a nonzero high byte marks a data payload, which is skipped and not
            // recorded; a plain zero unit is a nop and goes through LEN.
            if (op == 0 && u != 0x0000) {
                // payload pseudo-instructions: packed-switch, sparse-switch, fill-array-data
                int ident = u >> 8;
                // A packed-switch with 3 targets spans 3 * 2 + 4 = 10 code units.
                if (ident == 1) width = (d.u16(insns + i * 2 + 2) * 2) + 4;
                else if (ident == 2) width = (d.u16(insns + i * 2 + 2) * 4) + 2;
                else if (ident == 3) {
                    // Fill-array width is 4 header units plus count * element width bytes rounded
                    // up to units; 3 elements of width 4 give 4 + (12 + 1) / 2 = 10.
                    width = (int) (4 + (((d.u32(insns + i * 2 + 4) & 0xffffffffL) * d.u16(insns + i * 2 + 2) + 1) / 2));
                }
            } else {
                width = LEN[op];
                Insn in = new Insn();
                in.op = op;
                // u32 yields a signed int widened to long, so callers cast literal back to int
                // before comparing.
                if (op == 0x14) in.literal = d.u32(insns + i * 2 + 2); // const/32
                else if (op == 0x1a || op == 0x22 || (op >= 0x6e && op <= 0x72)
                        || (op >= 0x74 && op <= 0x78) || (op >= 0x52 && op <= 0x6d)) {
                    // Covers const-string, new-instance, the invoke forms and the field get/put
                    // range; each has its 16-bit string, type, method or field index in the second
                    // code unit.
                    in.index = d.u16(insns + i * 2 + 2);
                } else if (op == 0x1b) in.index = d.u32(insns + i * 2 + 2);
                out.add(in);
            }
            // An unknown payload identifier leaves width at 1, and the max keeps the loop
            // advancing.
            i += Math.max(width, 1);
        }
        return out;
    }

    /** {@code true} if the opcode is one of the invoke-* instructions. */
    static boolean isInvoke(int op) {
        return (op >= 0x6e && op <= 0x72) || (op >= 0x74 && op <= 0x78);
    }

    // ---- queries ----

    /** Methods whose code loads the given int constant via const/32. */
    List<Mth> withConst(int value) {
        // Decodes every method body on each call, and a method is added once even when it loads
        // the value several times.
        List<Mth> out = new ArrayList<>();
        for (Mth m : allMethods) {
            for (Insn in : code(m)) {
                if (in.op == 0x14 && (int) in.literal == value) {
                    out.add(m);
                    break;
                }
            }
        }
        return out;
    }

    /** Methods whose code references the given string via const-string/string-jumbo. */
    List<Mth> withString(String value) {
        List<Mth> out = new ArrayList<>();
        for (Mth m : allMethods) {
            // Each dex has its own string table, so the index is looked up per method; a file
            // lacking the string cannot match.
            Integer idx = m.dex.stringIndex.get(value);
            if (idx == null) continue;
            for (Insn in : code(m)) {
                if ((in.op == 0x1a || in.op == 0x1b) && in.index == idx) {
                    out.add(m);
                    break;
                }
            }
        }
        return out;
    }

    /** Methods whose code loads a string starting with the prefix. */
    List<Mth> withStringPrefix(String prefix) {
        List<Mth> out = new ArrayList<>();
        for (Mth m : allMethods) {
            for (Insn in : code(m)) {
                // Compares the text of each loaded string, so it works across files without a
                // per-dex index.
                if ((in.op == 0x1a || in.op == 0x1b) && m.dex.strings[in.index].startsWith(prefix)) {
                    out.add(m);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * True when some constructor has all listed types among its parameters, in any order and with
     * extra parameters allowed.
     */
    private static boolean ctorHas(Cls c, String... params) {
        for (Mth m : c.methods) {
            if (!m.name.equals("<init>")) continue;
            List<String> ps = Arrays.asList(m.params);
            boolean all = true;
            for (String p : params) all &= ps.contains(p);
            if (all) return true;
        }
        return false;
    }

    /**
     * Looks for a new-instance of the descriptor anywhere in the body.
     */
    private static boolean creates(Mth m, String typeDesc) {
        for (Insn in : code(m)) {
            if (in.op == 0x22 && typeDesc.equals(m.dex.types[in.index])) return true;
        }
        return false;
    }

    /**
     * Counts instance fields only; static fields of the type are ignored.
     */
    private static int count(Cls c, String fieldType) {
        int n = 0;
        for (Fld f : c.fields) if (f.type.equals(fieldType) && !f.isStatic) n++;
        return n;
    }

    private static boolean hasField(Cls c, String fieldType) {
        return count(c, fieldType) > 0;
    }

    // ---- naming ----

    /** {@code Lcom/foo/Bar;} → {@code com.foo.Bar}. */
    static String name(String desc) {
        if (desc == null || !desc.startsWith("L")) return desc;
        return desc.substring(1, desc.length() - 1).replace('/', '.');
    }

    /**
     * Accepts either a dotted name or a descriptor, since resolve stores dotted names but classes
     * is keyed by descriptor.
     */
    private Cls cls(String fqcn) {
        if (fqcn == null) return null;
        return classes.get(desc(fqcn));
    }

    private static String desc(String fqcn) {
        if (fqcn == null) return null;
        // Already a descriptor, e.g. Lcom/foo/Bar;, so it is returned unchanged.
        if (fqcn.startsWith("L") && fqcn.endsWith(";")) return fqcn;
        return "L" + fqcn.replace('.', '/') + ";";
    }

    private static void put(Map<String, String> out, String key, String fqcn) {
        // First writer wins and null is ignored, so a failed search leaves the key absent; values
        // are stored as dotted names.
        if (fqcn != null && !out.containsKey(key)) out.put(key, name(fqcn));
    }

    /**
     * Returns the one class owning every method in the list, or null when the list is empty or the
     * owners differ.
     */
    private static String classOf(List<Mth> ms) {
        String owner = null;
        for (Mth m : ms) {
            if (owner == null) owner = m.owner.desc;
            else if (!owner.equals(m.owner.desc)) return null;
        }
        return owner;
    }

    /**
     * Returns the only method with the given staticness and parameter count, or null for zero or
     * several matches.
     */
    private static Mth one(List<Mth> ms, boolean isStatic, int arity) {
        Mth hit = null;
        for (Mth m : ms) {
            if (m.isStatic == isStatic && m.params.length == arity) {
                if (hit != null) return null; // ambiguous — do not guess
                hit = m;
            }
        }
        return hit;
    }

    /**
     * Each section records keys only when its pattern matches; the pen section gates the UI keys
     * because they reuse types taken from the pen method's parameters.
     */
    Map<String, String> resolve() {
        Map<String, String> out = new LinkedHashMap<>();
        put(out, "unit", classOf(withString("kotlin.Unit")));
        put(out, "undoState", classOf(withString("UndoRedoState(canUndo=")));

        // history: another class with a no-arg void instance method that creates the undo state
        String undoState = desc(out.get("undoState"));
        if (undoState != null) {
            for (Mth m : allMethods) {
                // Names starting with < exclude constructors and static initializers.
                if (m.isStatic || m.params.length != 0 || !"V".equals(m.ret) || m.name.startsWith("<")
                        || m.owner.desc.equals(undoState) || !creates(m, undoState)) continue;
                put(out, "history", m.owner.desc);
                out.put("history.refresh", m.name);
                break;
            }
        }

        Mth pen = one(withConst(KEY_PEN), true, 8);
        // The third expected entry is pen.params[1], so parameters 1 and 2 must share a type,
        // while parameter 3 must be long, 4 boolean and 7 int.
        if (pen != null && same(pen.params, null, null, pen.params[1], "J", "Z",
                null, null, "I")) {
            put(out, "ui", pen.owner.desc);
            out.put("ui.pen", pen.name);
            String modifier = pen.params[0], value = pen.params[1];
            String onValue = pen.params[5], composer = pen.params[6];
            put(out, "modifier", modifier);
            put(out, "painter", value);
            put(out, "fn0", onValue);
            put(out, "composer", composer);

            // last class created in the pen method that holds painters or takes (J, Z, fn0)
            List<Insn> penCode = code(pen);
            // Scans backwards so the last new-instance in the body that fits is chosen.
            for (int k = penCode.size() - 1; k >= 0; k--) {
                Insn in = penCode.get(k);
                if (in.op != 0x22) continue;
                Cls v = classes.get(pen.dex.types[in.index]);
                if (v != null && (count(v, value) >= 2 || ctorHas(v, "J", "Z", onValue))) {
                    put(out, "penRestart", v.desc);
                    break;
                }
            }

            // tool composable and the painter resource loader it calls
            Mth toolRegion = one(withConst(KEY_TOOL), true, 6);
            if (toolRegion != null && same(toolRegion.params, "I", onValue, "Z", modifier, composer, "I")) {
                out.put("ui.tool", toolRegion.name);
                // For invoke opcodes the instruction index is a method ID, so it indexes
                // methodProto, methodClass and methodName.
                for (Insn in : code(toolRegion)) {
                    if (!isInvoke(in.op)) continue;
                    Dex dex = toolRegion.dex;
                    int proto = dex.methodProto[in.index];
                    String[] ps = dex.protoParams[proto];
                    // The first call taking (int, composer, int) and returning the painter type is
                    // taken as the loader.
                    if (same(ps, "I", composer, "I") && value.equals(dex.types[dex.protoRet[proto]])) {
                        put(out, "painterRes", dex.types[dex.methodClass[in.index]]);
                        out.put("painterRes.m", dex.strings[dex.methodName[in.index]]);
                        break;
                    }
                }
            }

            Mth undoBar = one(withConst(KEY_UNDO_BAR), true, 6);
            if (undoBar != null && same(undoBar.params, "Z", "Z", onValue,
                    onValue, composer, "I")) {
                out.put("ui.undoBar", undoBar.name);
            }

            Mth done = one(withConst(KEY_DONE), true, 7);
            if (done != null && same(done.params, "Ljava/lang/String;", "Z", onValue, "I",
                    composer, "I", "I")) {
                out.put("ui.done", done.name);
            }

            for (Mth m : withConst(KEY_TOOLBAR_ROW)) {
                if (!m.owner.desc.equals(pen.owner.desc)) continue;
                String picked = null;
                for (Insn in : code(m)) {
                    // Remembers the most recent new-instance so the type created just before the
                    // constant load is the one recorded.
                    if (in.op == 0x22) picked = m.dex.types[in.index];
                    else if (in.op == 0x14 && (int) in.literal == KEY_TOOLBAR_ROW) {
                        put(out, "toolbarLambda", picked);
                        break;
                    }
                }
                // A method where no new-instance precedes the constant stores nothing, so the
                // search moves on to the next candidate.
                if (out.containsKey("toolbarLambda")) break;
            }

            // concrete Painter: extends the painter type, wraps ImageBitmap
            for (Cls painter : classes.values()) {
                // classes is a HashMap, so among several matching subclasses which one is found
                // first is not fixed.
                if (!value.equals(painter.sup)) continue;
                for (Mth init : painter.methods) {
                    // The single constructor parameter must be a class whose own constructor takes
                    // android.graphics.Bitmap.
                    if (!init.name.equals("<init>") || init.params.length != 1) continue;
                    Cls bitmap = classes.get(init.params[0]);
                    if (bitmap != null && find(bitmap, "<init>",
                            "(Landroid/graphics/Bitmap;)V") != null) {
                        put(out, "bitmapPainter", painter.desc);
                        put(out, "imageBitmap", bitmap.desc);
                    }
                }
                if (out.containsKey("bitmapPainter")) break;
            }
        }

        Cls mutable = cls(classOf(withString("MutableState(value=")));
        if (mutable != null) {
            for (Mth m : mutable.methods) {
                // The second constructor parameter may be any type and is recorded as the policy
                // class.
                if (m.name.equals("<init>") && same(m.params, "Ljava/lang/Object;", null)) {
                    put(out, "mutable", mutable.desc);
                    put(out, "policy", m.params[1]);
                }
            }
        }
        put(out, "policy.impl", classOf(withString("StructuralEqualityPolicy")));

        // crop: pointer-input handler whose constructor takes (state, ?, rect, float, fn1)
        for (Cls c : classes.values()) {
            // Only classes that directly list PointerInputEventHandler among their interfaces are
            // considered.
            boolean apply = false;
            for (String i : c.ifaces) {
                apply |= i.equals("Landroidx/compose/ui/input/pointer/PointerInputEventHandler;");
            }
            if (!apply) continue;
            for (Mth m : c.methods) {
                // With five parameters the second expected entry is params[0], so parameters 0 and
                // 1 share a type; parameter 3 must be float and 0, 2 and 4 must be object types.
                if (!m.name.equals("<init>") || !same(m.params, null, m.params.length == 5 ? m.params[0] : "?", null, "F", null)
                        || !m.params[0].startsWith("L") || !m.params[2].startsWith("L")
                        || !m.params[4].startsWith("L")) continue;
                Cls rect = classes.get(m.params[2]);
                // The rect candidate must have a constructor taking four floats.
                if (rect == null || find(rect, "<init>", "(FFFF)V") == null) continue;
                put(out, "crop", c.desc);
                put(out, "state", m.params[0]);
                put(out, "rect", m.params[2]);
                put(out, "fn1", m.params[4]);
                // The first method named invoke is used whatever its signature, and its first
                // new-instance type becomes the lambda.
                Mth invoke = find(c, "invoke", null);
                if (invoke != null) {
                    for (Insn in : code(invoke)) {
                        if (in.op == 0x22) {
                            put(out, "cropLambda", invoke.dex.types[in.index]);
                            break;
                        }
                    }
                }
                // Only the first matching constructor of a class is used.
                break;
            }
            if (out.containsKey("crop")) break;
        }

        for (Mth m : withString("INSIDE")) {
            // Requires a static initializer loading both strings, as enum-like constant setup
            // would.
            if (m.name.equals("<clinit>") && withStringIn(m, "TOP_LEFT")) {
                put(out, "edges", m.owner.desc);
                break;
            }
        }

        // renderer: instance method taking the RenderConfig class and returning a Picture
        String cfg = classOf(withStringPrefix("RenderConfig("));
        if (cfg != null) {
            for (Mth m : allMethods) {
                // Needs an instance method whose only parameter is the config class and that
                // returns android.graphics.Picture; the first such method in allMethods wins.
                if (m.isStatic || !same(m.params, cfg)
                        || !"Landroid/graphics/Picture;".equals(m.ret)) continue;
                put(out, "config", cfg);
                put(out, "renderer", m.owner.desc);
                out.put("renderer.picture", m.name);
                Dex dex = m.dex;
                String areaCls = null;
                for (Insn in : code(m)) {
                    if (!isInvoke(in.op)) continue;
                    int proto = dex.methodProto[in.index];
                    String owner = dex.types[dex.methodClass[in.index]];
                    String ret = dex.types[dex.protoRet[proto]];
                    String method = dex.strings[dex.methodName[in.index]];
                    if (dex.protoParams[proto].length != 0) continue;
                    // Only zero-argument calls count: the first returning int on a type the
                    // renderer holds as an instance field fixes the area class.
                    if (areaCls == null && "I".equals(ret) && hasField(m.owner, owner)) {
                        areaCls = owner;
                        put(out, "area", owner);
                        out.put("area.width", method);
                    } else if (owner.equals(areaCls) && "Landroid/graphics/Matrix;".equals(ret)) {
                        // A later zero-argument call on the same area class returning
                        // android.graphics.Matrix completes the pair and ends the scan.
                        out.put("area.matrix", method);
                        break;
                    }
                }
                // Stops after the first renderer method, even if its area calls were not found.
                break;
            }
        }

        // scene: holder of the renderer with a getter returning the area type, held by a View
        String rendererCls = desc(out.get("renderer"));
        String areaCls = desc(out.get("area"));
        if (rendererCls != null && areaCls != null) {
            for (Cls d : classes.values()) {
                // Candidates are classes other than the renderer that hold an instance field of
                // the renderer type.
                if (d.desc.equals(rendererCls) || !hasField(d, rendererCls)) continue;
                Mth getter = null;
                for (Mth m : d.methods) {
                    // The first instance no-arg method returning the area type serves as the
                    // getter.
                    if (!m.isStatic && m.params.length == 0 && areaCls.equals(m.ret)) {
                        getter = m;
                        break;
                    }
                }
                if (getter == null) continue;
                for (Cls v : classes.values()) {
                    // Only direct subclasses of android.view.View holding an instance field of the
                    // candidate class qualify.
                    if ("Landroid/view/View;".equals(v.sup) && hasField(v, d.desc)) {
                        put(out, "view", v.desc);
                        break;
                    }
                }
                // A candidate without such a View is skipped, so scene is recorded only together
                // with view.
                if (out.containsKey("view")) {
                    put(out, "scene", d.desc);
                    out.put("scene.area", getter.name);
                    break;
                }
            }
        }
        return out;
    }

    /** Matches parameter types; a {@code null} expected entry matches any type. */
    static boolean same(String[] params, String... expected) {
        // A length mismatch fails at once, before any null wildcard is considered.
        if (params.length != expected.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (expected[i] != null && !expected[i].equals(params[i])) return false;
        }
        return true;
    }

    /**
     * Returns the first method with the name, and compares full signatures only when sig is not
     * null; a null class gives null.
     */
    Mth find(Cls c, String name, String sig) {
        if (c == null) return null;
        for (Mth m : c.methods) {
            if (m.name.equals(name) && (sig == null || m.sig().equals(sig))) return m;
        }
        return null;
    }

    /**
     * Same test as withString, limited to one method.
     */
    private boolean withStringIn(Mth m, String value) {
        Integer idx = m.dex.stringIndex.get(value);
        if (idx == null) return false;
        for (Insn in : code(m)) {
            if ((in.op == 0x1a || in.op == 0x1b) && in.index == idx) return true;
        }
        return false;
    }

    /** Instruction width in 16-bit code units, by opcode. */
    private static final int[] LEN = new int[256];

    static {
        // Each part reads from-to:width in hex opcodes, e.g. 0a-12:1 gives width 1 to opcodes 0x0a
        // through 0x12; together the parts cover all 256 opcodes.
        String spec = "00-00:1,01-01:1,02-02:2,03-03:3,04-04:1,05-05:2,06-06:3,07-07:1,08-08:2,09-09:3,"
                + "0a-12:1,13-13:2,14-14:3,15-16:2,17-17:3,18-18:5,19-1a:2,1b-1b:3,1c-1c:2,1d-1e:1,"
                + "1f-20:2,21-21:1,22-23:2,24-26:3,27-28:1,29-29:2,2a-2c:3,2d-3d:2,3e-43:1,44-6d:2,"
                + "6e-72:3,73-73:1,74-78:3,79-8f:1,90-af:2,b0-cf:1,d0-e2:2,e3-f9:1,fa-fb:4,fc-fd:3,fe-ff:2";
        // Runs at class initialization after LEN is allocated, so the table is filled before code
        // can use it.
        for (String part : spec.split(",")) {
            String[] p = part.split("[-:]");
            int from = Integer.parseInt(p[0], 16), to = Integer.parseInt(p[1], 16), w = Integer.parseInt(p[2]);
            for (int i = from; i <= to; i++) LEN[i] = w;
        }
    }
}
