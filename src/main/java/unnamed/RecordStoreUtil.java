/*
 * Stores byte payloads by string key in MIDP record stores, one store name per call. encodeRecord
 * lays out a UTF key, an int length and the payload. saveRecord and loadRecord both walk every
 * record, reading only each record's leading UTF key to find a match. saveRecord overwrites the
 * matching record with the given bytes or appends a new one, so those bytes need the encodeRecord
 * layout to be found again. loadRecord then reads the length-prefixed payload. Each call opens the
 * store and closes it in finally, and saveRecord reports failures to the user through a
 * MessageForm on ScreenManager.display.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {

  //记录存取函数
  //打开记录存储，若不存在则自动创建
  public static final RecordStore openOrCreateRecordStore(String name) {
    RecordStore rs = null;
    // MIDP limits store names to 32 characters, so longer names return null without touching
    // storage.
    if (name.length() > 32) {
      return null;
    }
    try {
      // true creates the store when missing; any exception, such as storage being full, yields
      // null.
      rs = RecordStore.openRecordStore(name, true);
    } catch (Exception e) {
      rs = null;
    }
    return rs;
  }

  //打开记录存储，若不存在则返回null
  public static final RecordStore openRecordStore(String name) {
    RecordStore rs = null;
    if (name.length() > 32) {
      return null;
    }
    try {
      // false makes a missing store throw, which is caught and turned into null.
      rs = RecordStore.openRecordStore(name, false);
    } catch (Exception e) {
      System.out.println("open database error:" + e.toString());
      rs = null;
    }
    return rs;
  }

  //删除记录库
  public static final boolean deleteRecordStore(String name) {
    if (name.length() > 32) {
      return false;
    }
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception ex) {
      System.out.println(ex.toString());
      // For example, the store did not exist or was still open.
      return false;
    }
    return true;
  }

  //根据key和数据创建记录字节流
  public static byte[] encodeRecord(String key, byte[] data) {
    byte[] record = null;
    try {
      ByteArrayOutputStream bao = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bao);

      // Key "ab" with 3 data bytes gives 2-byte UTF length + 2 key bytes + 4-byte int + 3 bytes =
      // 11 bytes.
      dos.writeUTF(key);
      dos.writeInt(data.length);
      dos.write(data);
      record = bao.toByteArray();
      dos.close();
      bao.close();
    } catch (Exception e) {
      // Any failure, including a null key or data, is printed and null is returned.
      System.out.println(e.toString());
    }
    return record;
  }

  //把数据保存到记录库中（如果存在相同key则替换，否则新记录）
  public static void saveRecord(String name, String key, byte[] data) {
    RecordStore rs = null;
    // Creating the store here means the first save for a name has somewhere to append.
    rs = openOrCreateRecordStore(name);
    if (rs == null) {
      System.out.println("save role data error!");
      ScreenManager.display.setCurrent(new MessageForm("存储错误", "错误原因",
          "无法打开rms，请和我们的客服联系。"));
      return;
    }
    try {
      ByteArrayInputStream bai = null;
      DataInputStream bdi = null;
      // Null filter and comparator enumerate all records in no set order; false means the
      // enumeration does not track later changes.
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      //枚举所有记录
      while (re.hasNextElement()) {
        //取得下条记录的索引
        int id = re.nextRecordId();
        byte[] currentRecord = rs.getRecord(id);
        bai = null;
        bdi = null;
        bai = new ByteArrayInputStream(currentRecord);
        bdi = new DataInputStream(bai);
        // A record that does not start with a valid UTF key throws here and lands in the outer
        // catch, ending the save.
        String currentKey = bdi.readUTF();
        if (currentKey.equals(key)) { //找到记录，修改内容
          try {
            // The whole record is replaced by data, and the first record found with the key wins.
            rs.setRecord(id, data, 0, data.length);
          } catch (Exception e) {
            System.out.println(e.toString());
            System.out.println("save role data error!");
            ScreenManager.display.setCurrent(new MessageForm("存储错误", "错误原因",
                "无法修改rms记录，请和我们的客服联系。"));
            return;
          }
          bai.close();
          bdi.close();
          return;
        }
      }
      // Reached only when no record's key matched; the store assigns the new record a fresh id.
      try {
        //未找到key相同的记录，新增
        rs.addRecord(data, 0, data.length);
      }
      catch (Exception e) {
        System.out.println("save role data error!");
        ScreenManager.display.setCurrent(new MessageForm("存储错误", "错误原因",
            "无法添加rms记录，请和我们的客服联系。"));
        return;
      }
      if (bai != null) {
        bai.close();
      }
      if (bdi != null) {
        bdi.close();
      }
    }
    catch (Exception e) {
      System.out.println(e.toString());
      System.out.println("save role data error!");
      ScreenManager.display.setCurrent(new MessageForm("存储错误", "错误原因",
          "无法打开rms，请和我们的客服联系。"));
    }
    finally {
      try {
        // Runs on every path once the store is open, including the returns inside try.
        rs.closeRecordStore();
      }
      catch (Exception ex) {
        System.out.println(ex.toString());
      }
    }
  }

  //从记录库里取得key对应的记录数据（不存在则返回null）
  public static byte[] loadRecord(String name, String key) {
    byte[] data = null;

    RecordStore rs = null;
    // A missing store is not created, so it simply means there is no data.
    rs = openRecordStore(name);
    if (rs == null) {
      System.out.println("not found this RecordStore: "+name+"!");
      return null;
    }
    try {
      ByteArrayInputStream bai = null;
      DataInputStream bdi = null;
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      //枚举所有记录
      while (re.hasNextElement()) {
        //取得下条记录的索引
        int id = re.nextRecordId();
        byte[] currentRecord = rs.getRecord(id);
        bai = null;
        bdi = null;
        bai = new ByteArrayInputStream(currentRecord);
        bdi = new DataInputStream(bai);
        String currentKey = bdi.readUTF();
        if (currentKey.equals(key)) { //找到记录，取得记录内容
          // readFully throws if the record holds fewer than len bytes, and the catch then leads to
          // null.
          int len = bdi.readInt();
          data = new byte[len];
          bdi.readFully(data);
          bai.close();
          bdi.close();
          return data;
        }
      }
      if (bai != null) {
        bai.close();
      }
      if (bdi != null) {
        bdi.close();
      }
    }
    catch (Exception e) {
      System.out.println(e.toString());
    }
    finally {
      try {
        rs.closeRecordStore();
      }
      catch (Exception ex) {
        System.out.println(ex.toString());
      }
    }
    // Reached when no key matched or an exception was caught.
    return null;
  }
}
