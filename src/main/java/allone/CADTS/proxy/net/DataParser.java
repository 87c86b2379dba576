/*
 * Converts objects to and from Java-serialized bytes, optionally GZIP-compressed, in two forms:
 * MultiByteArray for proxy messages and plain byte arrays. Each unpack method must get the same
 * useGzip flag as the matching pack call, or reading the stream header fails.
 */
package allone.CADTS.proxy.net;

import allone.util.io.MultiByteArray;
import allone.util.io.MultiByteArrayInputStream;
import allone.util.io.MultiByteArrayOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DataParser {

    /**
     * Size threshold in bytes: larger serialized results are returned as built, and smaller ones
     * are copied into a fresh MultiByteArray.
     */
    private static final int GOALSIZE = 8192;

    public static MultiByteArray packToMultiByteArray(Object obj,
            boolean useGzip) throws IOException {
        MultiByteArrayOutputStream mos = new MultiByteArrayOutputStream();
        ObjectOutputStream oos;
        if (useGzip) {
            oos = new ObjectOutputStream(new GZIPOutputStream(mos));
        } else {
            oos = new ObjectOutputStream(mos);
        }
        oos.writeObject(obj);
        oos.flush();
        // Closing writes the GZIP trailer before the bytes are collected; without it compressed
        // output would be incomplete.
        oos.close();
        MultiByteArray mba = mos.getMutilByteArray();
        if((mba.size()) > GOALSIZE){
            return mba;
        }
        // Copies the bytes through midBuf into a new MultiByteArray constructed with the data size
        // plus one.
        MultiByteArray newmba = new MultiByteArray(mba.size() + 1);
        byte[] midBuf = new byte[mba.size()];
        mba.get(midBuf);
        newmba.add(midBuf);
        return newmba;
    }

    public static Object unpackFromMultiByteArray(MultiByteArray buf,
            boolean useGzip) throws Exception {
        MultiByteArrayInputStream mis = new MultiByteArrayInputStream(buf);
        ObjectInputStream ois;
        if (useGzip) {
            ois = new ObjectInputStream(new GZIPInputStream(mis));
        } else {
            ois = new ObjectInputStream(mis);
        }
        // Reads exactly one serialized object from the stream.
        Object obj = ois.readObject();
        ois.close();
        return obj;
    }

    public static byte[] packToBytes(Object obj,
            boolean useGzip) throws IOException {
        ByteArrayOutputStream mos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        if (useGzip) {
            // close flushes the BufferedOutputStream and GZIP layers, so toByteArray below sees
            // every byte.
            oos = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(mos)));
        } else {
            oos = new ObjectOutputStream(new BufferedOutputStream(mos));
        }
        oos.writeObject(obj);
        oos.flush();
        oos.close();
        return mos.toByteArray();
    }

    public static Object unpackFromBytes(byte[] buf,
            boolean useGzip) throws Exception {
        ByteArrayInputStream mis = new ByteArrayInputStream(buf);
        ObjectInputStream ois;
        if (useGzip) {
            ois = new ObjectInputStream(new GZIPInputStream(mis));
        } else {
            ois = new ObjectInputStream(mis);
        }
        Object obj = ois.readObject();
        ois.close();
        return obj;
    }
}
