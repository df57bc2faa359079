/*
 * parse first opens the package as a ZipFile to check that payload.bin is STORED, take its size
 * and read the property lines. Only when a size was found does it reopen the file with
 * RandomAccessFile. It then walks the end record and central directory to the entry's local
 * header, and from there to the data offset. Zip numbers are little-endian, which readShort and
 * readInt decode byte by byte. Any failed lookup leaves -1, which ParsedUpdate.isValid rejects.
 */
package com.quatelix.ota.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an A/B OTA package (a zip holding payload.bin and payload_properties.txt) into what
 * UpdateEngine.applyPayload takes: the package url, the offset and size of payload.bin's data in
 * the file (the entry must be STORED so the engine can read it in place), and the property lines.
 */
public class UpdateParser {
    private static final String PAYLOAD_BIN = "payload.bin";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";

    private static final int LOCAL_HEADER_SIG = 0x04034b50;
    private static final int CENTRAL_HEADER_SIG = 0x02014b50;
    private static final int END_RECORD_SIG = 0x06054b50;

    public static ParsedUpdate parse(File file) throws IOException {
        // -1 marks not found; both stay -1 when payload.bin is missing or compressed.
        long offset = -1;
        long size = -1;
        String[] props = null;

        ZipFile zip = new ZipFile(file);
        try {
            ZipEntry payload = zip.getEntry(PAYLOAD_BIN);
            if (payload != null && payload.getMethod() == ZipEntry.STORED) {
                // For a STORED entry the compressed size equals the data's length in the file,
                // which is the span the engine reads.
                size = payload.getCompressedSize();
            }
            ZipEntry properties = zip.getEntry(PAYLOAD_PROPERTIES);
            if (properties != null) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(zip.getInputStream(properties), "UTF-8"));
                List<String> lines = new ArrayList<String>();
                String line;
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
                br.close();
                // Lines are kept exactly as read, with no trimming and no dropping of blanks.
                props = lines.toArray(new String[lines.size()]);
            }
        } finally {
            zip.close();
        }
        if (size >= 0) {
            offset = findDataOffset(file, PAYLOAD_BIN);
        }
        return new ParsedUpdate(file, offset, size, props);
    }

    /**
     * Offset of the named entry's data: the central directory gives the entry's local header,
     * whose fixed 30 bytes, name and extra field come before the data.
     */
    private static long findDataOffset(File file, String name) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long end = findEndRecord(raf);
            if (end < 0) {
                return -1;
            }
            // In the end record, bytes 10-11 hold the total entry count and bytes 16-19 the
            // central directory's start offset.
            raf.seek(end + 10);
            int count = readShort(raf);
            raf.seek(end + 16);
            // Masking with 0xFFFFFFFFL keeps offsets above 2 GB positive instead of sign-extending
            // them.
            long pos = readInt(raf) & 0xFFFFFFFFL;
            for (int i = 0; i < count; i++) {
                raf.seek(pos);
                // A missing signature means the walk has lost its place, so the search gives up.
                if (readInt(raf) != CENTRAL_HEADER_SIG) {
                    return -1;
                }
                // Central header fields: name, extra and comment lengths at 28, 30 and 32, and the
                // local header offset at 42. The name starts at 46, right where reading that
                // offset stops.
                raf.seek(pos + 28);
                int nameLen = readShort(raf);
                int extraLen = readShort(raf);
                int commentLen = readShort(raf);
                raf.seek(pos + 42);
                long localHeader = readInt(raf) & 0xFFFFFFFFL;
                byte[] entryName = new byte[nameLen];
                raf.readFully(entryName);
                if (name.equals(new String(entryName, "UTF-8"))) {
                    raf.seek(localHeader);
                    if (readInt(raf) != LOCAL_HEADER_SIG) {
                        return -1;
                    }
                    // The local header's own name and extra lengths, at 26 and 28, are used
                    // because its extra field can differ in length from the central one.
                    raf.seek(localHeader + 26);
                    int localNameLen = readShort(raf);
                    int localExtraLen = readShort(raf);
                    // E.g. a local header at 100 with the 11-byte name payload.bin and no extra
                    // field puts the data at 100 + 30 + 11 + 0 = 141.
                    return localHeader + 30 + localNameLen + localExtraLen;
                }
                // Skips this central entry: 46 fixed bytes plus its name, extra and comment.
                pos += 46 + nameLen + extraLen + commentLen;
            }
            return -1;
        } finally {
            raf.close();
        }
    }

    /**
     * The end record is the last 22 bytes plus a comment of at most 65535 bytes.
     */
    private static long findEndRecord(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        // Clamped at 0 so a file shorter than the full search window is scanned from its start.
        long stop = Math.max(0, length - 22 - 65535);
        // Searches backward from where a comment-less end record would start; a file under 22
        // bytes skips the loop and gives -1.
        for (long pos = length - 22; pos >= stop; pos--) {
            raf.seek(pos);
            if (readInt(raf) == END_RECORD_SIG) {
                return pos;
            }
        }
        return -1;
    }

    private static int readShort(RandomAccessFile raf) throws IOException {
        int b0 = raf.read();
        int b1 = raf.read();
        // Little-endian: the bytes 0x34 then 0x12 give 0x1234.
        return (b1 << 8) | b0;
    }

    private static int readInt(RandomAccessFile raf) throws IOException {
        int b0 = raf.read();
        int b1 = raf.read();
        int b2 = raf.read();
        int b3 = raf.read();
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    public static class ParsedUpdate {
        private final String mUrl;
        private final long mOffset;
        private final long mSize;
        private final String[] mProps;

        ParsedUpdate(File file, long offset, long size, String[] props) {
            mUrl = "file://" + file.getAbsolutePath();
            mOffset = offset;
            mSize = size;
            mProps = props;
        }

        /**
         * A STORED payload.bin was found and payload_properties.txt was read.
         */
        public boolean isValid() {
            // An empty STORED payload.bin fails on mSize > 0, while an empty properties file still
            // passes as a zero-length array.
            return mOffset >= 0 && mSize > 0 && mProps != null;
        }

        public String getUrl() {
            return mUrl;
        }

        public long getOffset() {
            return mOffset;
        }

        public long getSize() {
            return mSize;
        }

        public String[] getProps() {
            return mProps;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("ParsedUpdate{url=").append(mUrl)
                    .append(", offset=").append(mOffset)
                    .append(", size=").append(mSize)
                    .append(", props=[");
            if (mProps != null) {
                for (int i = 0; i < mProps.length; i++) {
                    // Joins the lines with ", "; null props print as [].
                    sb.append(i == 0 ? "" : ", ").append(mProps[i]);
                }
            }
            return sb.append("]}").toString();
        }
    }
}
