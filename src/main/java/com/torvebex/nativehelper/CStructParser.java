/*
 * Converts between byte arrays and Java values for packed little-endian C structures. A layout
 * comes either from a comma-separated type string or from the CStructItem annotations on a class's
 * fields. init, write and parse set raw and pos, fill the queue of element types and a parallel
 * queue of string lengths, and check that the array holds the total size. readNext and writeNext
 * then each take one element from the head of the queue and advance pos. Because these queues,
 * pos, raw and keeper are shared state, one parser handles one structure at a time. countBytes
 * measures a layout and then puts the current queues back.
 */
package com.torvebex.nativehelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Parses binary C-structures into corresponding Java objects
 */
public class CStructParser {
    /**
     * Passed to String.split, which treats it as a regular expression; a plain comma has no
     * special meaning there.
     */
    public static final String SEPARATOR = ",";
    /**
     * Possible types
     */
    public enum Type {
        /**
         * The second argument is the element's size in bytes. STRING has 0 because its size comes
         * from the string-length queue instead.
         */
        CHAR("char", 1), UCHAR("uchar", 1), INT16("int16", 2), UINT16("uint16", 2),
        INT32("int32", 4), UINT32("uint32", 4), INT64("int64", 8), UINT64("uint64", 8), STRING("char[", 0);

        private String mapping;
        private int length;

        Type(String mapping, int length) {
            this.mapping = mapping;
            this.length = length;
        }

        /**
         * Matching is by exact token, except that STRING accepts any token beginning with "char[".
         * So "char[12]" selects STRING, and CHAR, which needs the exact token "char", does not
         * match it.
         */
        public boolean isRightElement(String element) {
            if (mapping.equals(element)) {
                return true;
            } else if (this == STRING && element.startsWith(mapping)) {
                return true;
            }
            return false;

        }

        private String getMapping() {
            return mapping;
        }

        public int getLength() {
            return length;
        }
    }

    /** Current read/write position */
    private int pos;
    /** Queue of second level elements */
    private LinkedList<Type> elements = new LinkedList<>();
    /** Raw data as byte array */
    private byte[] raw;
    /** Queue of string lengths in array */
    private LinkedList<Integer> stringLength = new LinkedList<>();
    /** Container for read value */
    private ValueKeeper keeper = new ValueKeeper();

    /**
     * Init new parsing. Byte array should be at least of length of returned value
     *
     * @param structure String describing second level structure of item
     * @param raw       Byte array containing raw data
     * @param position  Position in rawData from which the structure begins
     * @return length of parsed C-structure
     */
    public int init(String structure, byte[] raw, int position) {
        this.raw = raw;
        this.pos = position;
        buildQueue(structure);
        int length = countLength();
        assertLength(length);
        return length;
    }

    /**
     * Request length of raw data.
     * @param structure Elements of second level structure separated by commas. Array is called 'char[N]'
     * @return number of bytes this C-structure occupies
     */
    public int countBytes(String structure) {
        // Saves the live queues, so a structure already being read or written keeps its remaining
        // elements after this measurement.
        LinkedList<Type> elemBack = this.elements;
        LinkedList<Integer> stringLenBack = this.stringLength;
        this.elements = new LinkedList<>();
        this.stringLength = new LinkedList<>();

        buildQueue(structure);
        int length = countLength();

        this.elements = elemBack;
        this.stringLength = stringLenBack;
        return length;
    }

    /**
     * Tokens are trimmed and lower-cased, so " UINT16 " is accepted. For example "uchar, CHAR[6]
     * ,int32" gives elements UCHAR, STRING, INT32 and string lengths [6]. A token that matches no
     * type adds nothing, and the following elements move up one place.
     */
    private void buildQueue(String structure) {
        elements.clear();
        stringLength.clear();

        String[] el = structure.split(SEPARATOR);

        for (String element : el) {
            element = element.trim().toLowerCase();

            for (Type type : Type.values()) {
                if (!type.isRightElement(element)) {
                    continue;
                }
                if (type == Type.STRING) {
                    // A STRING token always begins with "char[", so start is found; only the
                    // closing bracket needs checking.
                    int start = element.indexOf("[");
                    int end = element.indexOf("]");
                    if (end < 0) {
                        throw new IllegalArgumentException("Wrong syntax: " + element);
                    }
                    String quantity = element.substring(start + 1, end);
                    if (quantity == null || quantity.equals("")) {
                        throw new IllegalArgumentException("No array length specified: " + element);
                    }
                    // Text between the brackets that is not a decimal number makes Integer.valueOf
                    // throw NumberFormatException.
                    Integer len = Integer.valueOf(quantity.trim());
                    stringLength.add(len);
                }
                elements.add(type);
                break;
            }

        }
    }

    /**
     * Uses the current pos, so callers set pos first. For example, layout "int32,char[8]" (12
     * bytes) at position 4 needs an array of at least 16 bytes.
     */
    private void assertLength(int length) {
        if (length + pos > raw.length) {
            throw new IllegalArgumentException("Too short byte array, must be at least " + (length + pos) + " but " + raw.length);
        }
    }

    /**
     * STRING elements take string lengths in queue order, so the two queues must stay paired. For
     * example "int16, char[10], uint32" totals 2 + 10 + 4 = 16.
     */
    private int countLength() {
        int totalLength = 0;
        Iterator<Integer> slength = stringLength.iterator();

        for (Type elem : elements) {
            if (elem == Type.STRING) {
                if (slength.hasNext()) {
                    totalLength += slength.next();
                }
            } else {
                totalLength += elem.length;
            }
        }
        return totalLength;
    }

    /**
     * Read next second level element
     *
     * @return value container
     */
    public ValueKeeper readNext() {
        // poll removes the element, so each element is read exactly once; after the last one this
        // returns null without touching pos.
        Type element = elements.poll();
        if (element == null) {
            return null;
        }

        // Multi-byte values are little-endian through ReaderFunctions. CHAR sign-extends the byte,
        // so 0xFF gives -1, while UCHAR gives 0 to 255. UINT32 is kept as a long because values
        // above 2147483647 do not fit in an int.
        switch (element) {
            case CHAR:
                keeper.setInteger(raw[pos]);
                break;
            case UCHAR:
                keeper.setInteger(ReaderFunctions.readUChar(raw, pos));
                break;
            case INT16:
                keeper.setInteger(ReaderFunctions.readInt16(raw, pos));
                break;
            case INT32:
                keeper.setInteger(ReaderFunctions.readInt32(raw, pos));
                break;
            case INT64:
                keeper.setLongInteger(ReaderFunctions.readInt64(raw, pos));
                break;
            case UINT16:
                keeper.setInteger(ReaderFunctions.readUInt16(raw, pos));
                break;
            case UINT32:
                keeper.setLongInteger(ReaderFunctions.readUInt32(raw, pos));
                break;
            case UINT64:
                throw new UnsupportedOperationException("Unsigned long is not supported");
            case STRING:
                // Reads at most len bytes and stops early at a zero byte, but pos still advances
                // by the full len, so the next element starts after the whole array.
                Integer len = stringLength.poll();
                keeper.setString(ReaderFunctions.readString(raw, pos, len));
                pos += len;
                break;
        }

        // For STRING getLength is 0, so the len added above is the only advance.
        pos += element.getLength();
        // The same keeper instance is returned by every call, so the next read overwrites this
        // value; copy it out first if it must be kept.
        return keeper;
    }

    /**
     * Read Long type.
     */
    public long readNextLong() {
        // Only INT64 and UINT32 elements are stored with setLongInteger; other integer types go
        // through setInteger.
        readNext();
        return keeper.getLongInteger();
    }

    /**
     * Read Integer type
     */
    public int readNextInt() {
        readNext();
        return keeper.getInteger();
    }

    /**
     * Read String
     */
    public String readNextString() {
        readNext();
        return keeper.getString();
    }

    /**
     * Skip some elements and read the next one
     *
     * @param skipNumber How many elements to skip
     * @return next value container
     */
    public ValueKeeper readNext(int skipNumber) {
        // One element must remain after the skips. With 3 elements left, skipping 2 reads the
        // third, and skipping 3 throws. Skipped elements still advance pos.
        if (skipNumber >= elements.size()) {
            throw new IllegalArgumentException("Unable to skip " + skipNumber + " values, " + elements.size() + " elements left");
        }
        for (int i = 0; i < skipNumber; i++) {
            readNext();
        }
        return readNext();
    }

    public boolean writeNext(ValueKeeper value) {
        // The caller's container becomes the parser's keeper, so later readNext calls fill that
        // same object.
        keeper = value;
        Type element = elements.poll();
        if (element == null) {
            return false;
        }

        // Narrow types take getInteger, and INT64 and UINT32 take getLongInteger; the writers keep
        // only the low bytes of each size.
        switch (element) {
            case CHAR:
                ReaderFunctions.writeChar(keeper.getInteger(), raw, pos);
                break;
            case UCHAR:
                ReaderFunctions.writeUChar(keeper.getInteger(), raw, pos);
                break;
            case INT16:
                ReaderFunctions.writeInt16(keeper.getInteger(), raw, pos);
                break;
            case INT32:
                ReaderFunctions.writeInt32(keeper.getInteger(), raw, pos);
                break;
            case INT64:
                ReaderFunctions.writeInt64(keeper.getLongInteger(), raw, pos);
                break;
            case UINT16:
                ReaderFunctions.writeUInt16(keeper.getInteger(), raw, pos);
                break;
            case UINT32:
                ReaderFunctions.writeUInt32(keeper.getLongInteger(), raw, pos);
                break;
            case UINT64:
                throw new UnsupportedOperationException("Unsigned long is not supported");
            case STRING:
                // writeASCIIString writes at most len - 1 characters, then a zero, and pads the
                // rest of the len bytes with zeros. A null string writes len zeros.
                Integer len = stringLength.poll();
                ReaderFunctions.writeASCIIString(keeper.getString(), raw, pos, len);
                pos += len;
                break;
        }

        pos += element.getLength();
        return true;
    }

    /* ------------------------------------------- */
    /* ---- POJO's ------------------------------- */
    /* ------------------------------------------- */

    public <T> int write(T pojo, Class<T> type, byte[] raw, int position) throws IllegalAccessException {
        // write mirrors parse: both point at the array, rebuild the queues from the annotations,
        // check the space and then walk the fields in position order.
        this.raw = raw;
        this.pos = position;
        LinkedList<Field> fieldsQueue = buildQueue(type);
        int length = countLength();
        assertLength(length);
        fillRaw(pojo, fieldsQueue);
        return length;
    }

    public <T> int parse(T pojo, Class<T> type, byte[] raw, int position) throws IllegalAccessException {
        this.raw = raw;
        this.pos = position;
        LinkedList<Field> fieldsQueue = buildQueue(type);
        int length = countLength();
        assertLength(length);
        fillObject(pojo, fieldsQueue);
        return length;
    }

    /**
     * The element is only peeked here because writeNext removes it. The field queue was built
     * alongside the element queue, so the two stay in step.
     */
    private <T> T fillRaw(T pojo, LinkedList<Field> fieldsQueue) throws IllegalAccessException {
        ValueKeeper keeper = new ValueKeeper();
        while (elements.peek() != null) {
            Type type = elements.peek();
            Field field = fieldsQueue.poll();
            makeAccessibleIfNeed(field);

            if (type == Type.STRING) {
                keeper.setString((String) field.get(pojo));
            } else if (type == Type.INT64 || type == Type.UINT32) {
                keeper.setLongInteger(field.getLong(pojo));
            } else {
                int val;
                Class<?> fieldType = field.getType();
                // A long field in a narrow slot is cast to int, keeping its low 32 bits; the
                // writer then stores only the bytes of the element's size.
                if (fieldType == long.class || fieldType == Long.class) {
                    val = (int) field.getLong(pojo);
                } else {
                    val = field.getInt(pojo);
                }
                keeper.setInteger(val);
            }

            // One keeper serves all fields, because writeNext copies each value into raw before
            // the next field is read.
            writeNext(keeper);
        }

        return pojo;
    }

    /**
     * The type is peeked before readNext polls it, so the branch below matches the element just
     * read.
     */
    private <T> T fillObject(T pojo, LinkedList<Field> fieldsQueue) throws IllegalAccessException {
        while (elements.peek() != null) {
            Type type = elements.peek();
            Field field = fieldsQueue.poll();
            makeAccessibleIfNeed(field);

            ValueKeeper keeper = readNext();
            if (type == Type.STRING) {
                field.set(pojo, keeper.getString());
            } else if (type == Type.INT64 || type == Type.UINT32) {
                field.setLong(pojo, keeper.getLongInteger());
            } else {
                int val = keeper.getInteger();
                Class<?> fieldType = field.getType();
                if (fieldType == int.class || fieldType == Integer.class) {
                    field.setInt(pojo, val);
                } else if (fieldType == short.class || fieldType == Short.class) {
                    field.setShort(pojo, (short) val);
                } else if (fieldType == byte.class || fieldType == Byte.class) {
                    field.setByte(pojo, (byte) val);
                }
            }
        }
        return pojo;
    }

    /**
     * Public fields are reached directly; only non-public ones need setAccessible.
     */
    private Field makeAccessibleIfNeed(Field field) {
        int modifiers = field.getModifiers();
        if (!Modifier.isPublic(modifiers)) {
            field.setAccessible(true);
        }
        return field;
    }

    /**
     * A field marked skip still holds a position in the sort, but it adds no element, so it takes
     * no bytes. A STRING field must declare a positive stringLength.
     */
    private <T> LinkedList<Field> buildQueue(Class<T> type) {
        elements.clear();
        stringLength.clear();

        LinkedList<Field> fieldsQueue = new LinkedList<>();
        // getDeclaredFields returns only this class's own fields, not inherited ones.
        Field[] fields = type.getDeclaredFields();
        Field[] sorted = new Field[fields.length];
        int len = sort(fields, sorted);

        for (int i = 0; i < len; i++) {
            Field field = sorted[i];
            CStructItem itemAn = field.getAnnotation(CStructItem.class);
            if (itemAn != null && !itemAn.skip()) {
                elements.add(itemAn.type());
                if (itemAn.type() == Type.STRING) {
                    int length = itemAn.stringLength();
                    if (length <= 0) {
                        throw new IllegalArgumentException("Wrong length of String type: " + length);
                    }
                    stringLength.add(itemAn.stringLength());
                }
                fieldsQueue.add(field);
            }
        }
        return fieldsQueue;
    }

    /**
     * Each annotated field goes into the slot given by its position, and the count of annotated
     * fields is returned. buildQueue scans only the first count slots, so positions must be
     * distinct and cover 0 to count - 1. A position at or above the number of declared fields
     * throws ArrayIndexOutOfBoundsException.
     */
    private int sort(Field[] fields, Field[] sorted) {
        int cnt = 0;
        for (Field field : fields) {
            CStructItem itemAn = field.getAnnotation(CStructItem.class);
            if (itemAn != null) {
                sorted[itemAn.position()] = field;
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Same save-and-restore as the string version, so measuring a class leaves any structure in
     * progress intact.
     */
    public int countBytes(Class<?> type) {
        LinkedList<Type> elemBack = this.elements;
        LinkedList<Integer> stringLenBack = this.stringLength;
        this.elements = new LinkedList<>();
        this.stringLength = new LinkedList<>();

        buildQueue(type);
        int length = countLength();

        this.elements = elemBack;
        this.stringLength = stringLenBack;
        return length;
    }
}
