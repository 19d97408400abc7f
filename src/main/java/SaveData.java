/*
 * Keeps one RMS record in store "TEXAS" holding 13 ints followed by three UTF strings: timestamp,
 * phone number and player name. The constructor reads that record or, when none can be read, adds
 * one. saveSettings and saveScore update the fields and then rewrite record 1 in the same layout,
 * so the write order must stay identical to the read order in the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Persists game statistics and player identity to MIDP Record Store. The scores array slots are:
 * [0]=best running total, [1]=running total, [2..9]=the seats' stacks, [10]=the dealer seat,
 * [11]=the hero's stack, [12]=the stake level, the last values passed to {@link #saveScore}.
 * Phone number and player name are stored in the same record, written via {@link #saveSettings}.
 */
public final class SaveData
{

    /** Game statistics: running totals, counters and the last saved session values. */
    public int[] scores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** Creation time in milliseconds, as a string, set when the record is first created. */
    public String timestamp = "";
    /** Phone number, empty until set. */
    public String phoneNumber = "";
    /** Player name, empty until set. */
    public String playerName = "";

    /**
     * Loads persisted data from RecordStore "TEXAS". If loading fails
     * (e.g. on first launch), it adds a new record with the current values and a new timestamp.
     */
    public SaveData()
    {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        ByteArrayInputStream byteArrIn = null;
        ByteArrayOutputStream byteArrOut = null;
        DataInputStream dataIn = null;
        DataOutputStream dataOut = null;
        byte[] tempData = null;

        try
        {
            recordStore = RecordStore.openRecordStore("TEXAS", true);
            recordEnum = recordStore.enumerateRecords(null, null, true);
            // Reads whichever record the enumeration yields first; on an empty store nextRecordId
            // throws, which sends control to the catch block that creates the record.
            tempData = recordStore.getRecord(recordEnum.nextRecordId());
            byteArrIn = new ByteArrayInputStream(tempData);
            dataIn = new DataInputStream(byteArrIn);
            for (int i = 0; i < scores.length; i++)
            {
                // If reading stops partway, the values already read stay in scores and are written
                // into the new record below.
                scores[i] = dataIn.readInt();
            }
            timestamp = dataIn.readUTF();
            phoneNumber = dataIn.readUTF();
            playerName = dataIn.readUTF();
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            // no readable record yet -- add one with the current values
            try
            {
                // Any failure in this block is swallowed, including the NullPointerException
                // raised when openRecordStore itself failed, and the fields keep their current
                // values.
                byteArrOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteArrOut);
                for (int i = 0; i < scores.length; i++)
                {
                    dataOut.writeInt(scores[i]);
                }

                Date date = new Date();
                // The timestamp is the creation time in milliseconds written as a decimal string;
                // later saves write it back unchanged.
                timestamp = date.getTime() + "";

                dataOut.writeUTF(timestamp);
                dataOut.writeUTF(phoneNumber);
                dataOut.writeUTF(playerName);
                dataOut.flush();
                dataOut.close();
                byte[] bytes = byteArrOut.toByteArray();
                // In a new store the first added record receives id 1, the id that saveSettings
                // and saveScore overwrite with setRecord.
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            catch (Exception ignored) {}
        }
        finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Stores the phone number and player name and rewrites record 1 with all data.
     */
    public final void saveSettings(String phone, String name)
    {
        // The fields change before the write, so they hold the new phone and name even when
        // persisting fails silently.
        phoneNumber = phone;
        playerName = name;
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrOut = null;
        DataOutputStream dataOut = null;
        byte[] tempData = null;
        try
        {
            recordStore = RecordStore.openRecordStore("TEXAS", true);
            byteArrOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteArrOut);
            for (int i = 0; i < scores.length; i++)
            {
                dataOut.writeInt(scores[i]);
            }
            dataOut.writeUTF(timestamp);
            dataOut.writeUTF(phoneNumber);
            dataOut.writeUTF(playerName);
            dataOut.flush();
            dataOut.close();
            tempData = byteArrOut.toByteArray();

            // setRecord replaces the whole of record 1 and throws if that record does not exist;
            // the exception is ignored.
            recordStore.setRecord(1, tempData, 0, tempData.length);
        }
        catch (Exception e)
        {}
        finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Saves end-of-session statistics and rewrites record 1. The first eight
     * entries of {@code seatChips} overwrite slots [2..9].
     *
     * @param heroChips   amount added to the running total in slot 1; also stored in slot 11
     * @param seatChips   the seats' stacks, copied into slots 2-9
     * @param dealerSeat  value stored in slot 10
     * @param stakeLevel  value stored in slot 12
     */
    public final void saveScore(int heroChips, int[] seatChips, int dealerSeat, int stakeLevel)
    {
        scores[12] = stakeLevel;
        scores[10] = dealerSeat;
        scores[11] = heroChips;

        // Example: a running total of 500, a best of 800 and heroChips 400 give a running total of
        // 900, which then replaces the best; a negative heroChips lowers the running total and
        // never the best.
        scores[1] = scores[1] + heroChips;
        // seatChips must hold at least 8 entries; this runs before the try, so a shorter array
        // throws to the caller.
        for (int i = 2; i < 10; i++)
        {
            scores[i] = seatChips[i - 2];
        }

        if (scores[1] > scores[0])
        {
            scores[0] = scores[1];
        }

        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrOut = null;
        DataOutputStream dataOut = null;
        byte[] tempData = null;

        try
        {
            recordStore = RecordStore.openRecordStore("TEXAS", true);
            byteArrOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteArrOut);
            for (int i = 0; i < scores.length; i++)
            {
                dataOut.writeInt(scores[i]);
            }
            dataOut.writeUTF(timestamp);
            dataOut.writeUTF(phoneNumber);
            dataOut.writeUTF(playerName);
            dataOut.flush();
            dataOut.close();
            tempData = byteArrOut.toByteArray();

            // Rewrites record 1 in the same layout as saveSettings; write failures are ignored and
            // the in-memory scores stay updated.
            recordStore.setRecord(1, tempData, 0, tempData.length);
        }
        catch (Exception e)
        {}
        finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }
    }
}
