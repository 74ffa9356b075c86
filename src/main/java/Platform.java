/*
 * Wraps the MIDP platform calls the game uses: display alerts, fonts, timing, connector and
 * resource input, image decoding, and RMS storage that keeps one record per numbered store. Most
 * I/O failures are swallowed and turned into null or a silent no-op, so callers must check for
 * null and cannot learn whether a save worked. A single shared Renderer is exposed through
 * getRenderer. Screen size comes from MainCanvas, and the MIDlet instance, display and canvas come
 * from PlatformMIDlet. fonts stays null until initFonts has run.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 平台适配层：包装显示、字体、RMS存储、资源读取等底层功能
 */
public final class Platform {

    static Graphics graphics;
    /**
     * One shared instance for the whole program; getRenderer always returns this same object.
     */
    static final Renderer renderer = new Renderer();

    // ------------------------------------------------------------------
    //  初始化
    // ------------------------------------------------------------------

    static Font[] fonts;
    /**
     * Must run before fonts is read. The index is size step times two plus one for bold, so medium
     * bold is 1*2+1 = 3 and large plain is 4.
     */
    static void initFonts() {
        // 创建游戏需要的各种字体
        fonts = new Font[6];
        fonts[0] = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[3] = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[4] = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[5] = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Does nothing but call MainCanvas.requestExit.
     */
    public static void start() {
        MainCanvas.requestExit();
    }

    /**
     * Blocks the calling thread, polling once a second until PlatformMIDlet.canvas is the current
     * displayable again. Any exception, including an interrupt, ends the wait early without
     * notice.
     */
    public static void showAlert(String message) {
        Alert alert = new Alert(message);
        alert.setType(AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new AlertListener());
        
        Display disp = PlatformMIDlet.display;
        disp.setCurrent(alert);
        
        try {
            // 等待提示被关闭、画布重新成为当前显示对象
            do {
                Thread.sleep(1000);
            } while (disp.getCurrent() != PlatformMIDlet.canvas);
        } catch (Exception e) {
        }
    }

    /**
     * Zero or a negative value only yields the thread. A positive value sleeps, and an interrupt
     * just cuts the sleep short.
     */
    public static void pause(int ms) {
        if (ms <= 0) {
            Thread.yield();
        }
        else {
            try {
                Thread.sleep(ms);
            }
            catch (InterruptedException e) {
            }
        }
    }
    
    public static long now() {
        return System.currentTimeMillis();
    }
    
    /**
     * Plain pass-through, so it throws the same exceptions as System.arraycopy on bad indexes or
     * types.
     */
    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    /**
     * Reads an application descriptor or manifest attribute through the running MIDlet. It is null
     * when the key is absent.
     */
    public static String getAppProperty2(String key) {
        return ((MIDlet) PlatformMIDlet.instance).getAppProperty(key);
    }

    /**
     * RenderLock.release() runs before the request. Any failure of platformRequest is ignored, and
     * the 300 ms pause happens in every case.
     */
    public static void openUrl(String url) {
        RenderLock.release();
        try {
            PlatformMIDlet.instance.platformRequest(url);
        }
        catch (Exception e) {
        }
        pause(300); // 稍等300毫秒
    }



    // ------------------------------------------------------------------
    //  IO操作，失败时返回null
    // ------------------------------------------------------------------

    /** 打开一个文件或网络连接 */
    public static SafeDataInput openDataInput(String name) {
        // Catching Throwable turns every failure, errors included, into a null result.
        try {
            DataInputStream in = Connector.openDataInputStream(name);
            return new SafeDataInput(in);
        }
        catch (Throwable e) {
            return null;
        }
    }

    /** 打开一个应用内置的资源文件 */
    public static SafeDataInput openResource(String name) {
        // Resolved through the MIDlet's class, so a name starting with "/" is looked up from the
        // root of the application's resources. A missing resource gives null instead of an
        // exception.
        InputStream in = PlatformMIDlet.instance.getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        else {
            return new SafeDataInput(new DataInputStream(in));
        }
    }

    // ------------------------------------------------------------------
    //  RMS记录存储
    // ------------------------------------------------------------------

    /** 读取一个保存的记录 */
    public static byte[] loadRecord(int id) {
        // Each id has its own store, for example id 3 uses "RMS_3". A store that does not exist
        // yields null.
        return readRecord("RMS_" + id, 0);
    }
    
    /** 保存一个记录 */
    public static void saveRecord(int id, byte[] data, int len) {
        try {
            // Exceptions are dropped here as well, so a failed save leaves the old record and
            // nothing is reported.
            writeRecord("RMS_" + id, 0, data, len);
        }
        catch (Exception e) {
        }
    }

    /**
     * 读取指定记录存储中的第一条记录
     * @param onlyIndex 未使用
     * @return 返回读取到的数据，没有时返回null
     */
    private static byte[] readRecord(String name, int onlyIndex) {
        RecordStore recordStore = null;
        try {
            // false means a missing store throws, which the catch below turns into null.
            recordStore = RecordStore.openRecordStore(name, false);
            
            // 得到最大索引，相当于总记录数
            int total = recordStore.getNumRecords();
            
            // 没有记录
            if (total < 1) {
                return null;
            }
            
            // 读第一条记录
            return recordStore.getRecord(1);
        }
        catch (Exception e) {
            // 抛出异常或未找到则返回null
            return null;
        }
        finally {
            // 无论读取成功与否，都要关闭记录存储
            if (recordStore != null) {
                try {
                    // The finally block runs after the return value is taken, so the store is
                    // closed on every path, including the early null return.
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * 把数据写入指定记录存储的第一条记录，记录存储不存在时创建
     * @param onlyIndex 未使用
     */
    private static void writeRecord(String name, int onlyIndex, byte[] data, int len) {
        RecordStore recordStore = null;
        try {
            // true creates the store on first save.
            recordStore = RecordStore.openRecordStore(name, true);
            
            // 得到最大索引，相当于总记录数
            int total = recordStore.getNumRecords();

            // 没有记录时新增，否则覆盖第一条
            if (total < 1) {
                // 首次写，填空记录
                total = 1 - total;  // 需要填到的记录数
                // getNumRecords is never negative, so an empty store gives total = 1 - 0 = 1. The
                // loop then adds no placeholders, and the single addRecord below creates the first
                // record, which in a new store gets ID 1, the ID readRecord reads.
                for (int i = 0; i < total - 1; i++) {
                    recordStore.addRecord(data, 0, 1); // 先填入占位记录
                }
                
                // Only the first len bytes of data are stored.
                recordStore.addRecord(data, 0, len);
            }
            else {
                // Replaces record 1 completely, so its stored size becomes len.
                recordStore.setRecord(1, data, 0, len);
            }
        }
        catch (Exception e) {
        }
        finally {
            // 无论写入成功与否，都要关闭记录存储
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException e) {
            }
        }
    }
    
    
    /**
     * Wraps the type and the wave bytes in a RecordSource, returned as a RenderLock.
     */
    public static RenderLock createSource(int type, byte[] wave) {
        return new RecordSource(type, wave);
    }

    // ------------------------------------------------------------------
    //  图像显示和画布操作
    // ------------------------------------------------------------------

    public static Renderer getRenderer() {
        return renderer;
    }

    public static int getScreenWidth() {
        // Width and height are read live from MainCanvas statics, not cached here.
        return MainCanvas.width;
    }

    public static int getScreenHeight() {
        return MainCanvas.height;
    }

    public static Sprite loadImage(byte[] raw, int from, int len) {
        // Decoding errors from createImage are not caught here and reach the caller.
        Image img = Image.createImage(raw, from, len);
        return new Sprite(img);
    }
    
    public static Sprite loadResourceImage(String name) {
        InputStream in = PlatformMIDlet.instance.getClass().getResourceAsStream(name);
        // A missing resource and an undecodable image both give null.
        Image img = (in == null) ? null : decodeImage(in);
        return (img == null) ? null : new Sprite(img);
    }
    
    /** 读入一个图像文件；失败时返回null */
    private static Image decodeImage(InputStream in) {
        try {
            Image img = Image.createImage(in);
            // Sleeps 50 ms after each successful decode, before returning.
            pause(50);  // 稍等50毫秒
            return img;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            // 读入完成或失败时都关闭输入流
            try {
                // Runs on both the success and failure paths, so the caller never has to close the
                // stream.
                in.close();
            } catch (Exception e2) {
            }
        }
    }
    
    /** 刷新屏幕 */
    public static void update() {
        // Delegates to MainCanvas.repaintAndWait.
        MainCanvas.repaintAndWait();
    }
}
