/*
 * Keeps a best score, a last score and account fields in one record of a device record store named
 * after the given prefix. The constructor loads that record, or writes a fresh one with zero
 * scores and the current time when loading fails, and save later overwrites it with the same field
 * layout. Both paths close the store before returning.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** This class handles loading and saving to the record store */
public final class SaveData {

    public int[] scores;
    public short uploaded;
    public String uid, storeName, phoneNumber, password, timestamp;

    /**
     * uid is used only when nonempty, and only until a stored record is read, since the stored uid
     * then replaces it.
     */
    public SaveData(String RSname, String uid) {

        scores = new int[2];
        storeName = "";
        this.uid = "";
        phoneNumber = "";
        password = "";
        timestamp = "";

        storeName = RSname;
        if (!uid.equals(""))
            this.uid = uid;

        RecordStore rs = null;
        RecordEnumeration re = null;

        try {
            rs = RecordStore.openRecordStore(storeName + "MagmaRun", true);
            // Only the record whose id the enumeration returns first is read; an empty store makes
            // nextRecordId throw, which leads to the default record below.
            re = rs.enumerateRecords(null, null, true);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);
            // Field order here must match both writers: two ints, a short, then four UTF strings.
            scores[0] = dis.readInt(); //total top score
            scores[1] = dis.readInt(); //last score
            uploaded = dis.readShort();
            timestamp = dis.readUTF();
            this.uid = dis.readUTF();
            this.phoneNumber = dis.readUTF();
            this.password = dis.readUTF();
            rs.closeRecordStore();
        } catch (Exception e) { //create save with default values
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(scores[0]);
                dos.writeInt(scores[1]);
                dos.writeShort(0);
                // timestamp is set only here, when the record is first created; save writes the
                // loaded or created value back unchanged.
                timestamp = new Date().getTime() + "";
                dos.writeUTF(timestamp);
                dos.writeUTF(this.uid);
                dos.writeUTF(phoneNumber);
                dos.writeUTF(password);

                dos.flush();
                dos.close();
                byte[] b = baos.toByteArray();
                // In a new store this first added record gets id 1, which is the id save
                // overwrites.
                rs.addRecord(b, 0, b.length);
            } catch (Exception ex) {
            }
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception exx) {
            }
        }
    }

    /**
     * Fields are updated in memory before the store is opened, so they keep the new values even if
     * writing fails, and any failure is swallowed. Example: a best of 40 followed by a score of 25
     * leaves scores as 40 and 25.
     */
    public final void save(int score, int uploaded, String uid, String phoneNumber, String password) {
        //pass in the value of the new score
        if (score > scores[0]) {
            scores[0] = score;
        }
        scores[1] = score;
        // uploaded passes through a string parse, so values beyond short range throw and skip the
        // whole save.
        this.uploaded = Short.parseShort(uploaded + "");
        this.uid = uid;
        this.phoneNumber = phoneNumber;
        this.password = password;

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(storeName + "MagmaRun", true);
            /*
             *   Save vital info into first record
             *   along with the highscore array
             */
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(scores[0]);
            dos.writeInt(scores[1]);
            dos.writeShort(this.uploaded);

            dos.writeUTF(timestamp);
            dos.writeUTF(this.uid);
            dos.writeUTF(this.phoneNumber);
            dos.writeUTF(this.password);

            dos.flush();
            dos.close();
            byte[] b = baos.toByteArray();

            rs.setRecord(1, b, 0, b.length);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }

    }
}
