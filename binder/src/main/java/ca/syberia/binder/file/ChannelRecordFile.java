/*
 * Holds channel records read from a CSV file through BinderCsvMarshaller, in a LinkedHashSet in
 * memory. Every add, remove or clear rewrites the whole file. getRecords first reloads the set if
 * the file's modification time differs from the one stored after the last load or save.
 */
package ca.syberia.binder.file;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.core.BinderMarshaller;
import ca.syberia.binder.core.ChannelRecordSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Channel records kept in a CSV file. The records are reloaded when the file's modification time
 * changes, and the file is rewritten on every change.
 */
public class ChannelRecordFile implements ChannelRecordSource
{
    private final File                m_file;
    /**
     * Updated after each load and save, so the file's own writes don't count as outside changes.
     */
    private long                      m_fileModifiedLastRead;
    private final Set<ChannelRecord>  m_records;
    private final BinderMarshaller    m_binderMarshaller;

    public ChannelRecordFile(String fileName) throws IOException
    {
        this(fileName, false);
    }

    public ChannelRecordFile(String fileName, boolean isEmptyAllowed) throws IOException
    {
        m_file = new File(fileName);
        // Missing parent directories are created so that a later save can create the file.
        File parent = m_file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        // Records equal to an existing one are not added again; insertion order is kept, but
        // writeRecords sorts anyway.
        m_records = new LinkedHashSet<ChannelRecord>();
        // File URL built from the name, attached to each record read.
        m_binderMarshaller = new BinderCsvMarshaller(new URL("file", "", fileName));
        try
        {
            load();
        }
        catch (FileNotFoundException e)
        {
            // With a missing file, m_fileModifiedLastRead stays 0 and lastModified also gives 0,
            // so no reload is tried until the file appears.
            if (!isEmptyAllowed)
                throw e;
            // file not found counts as "empty" as well.
            m_records.clear();
        }
    }

    public Set<ChannelRecord> getRecords() throws IOException
    {
        reloadIfNeeded();
        // An unmodifiable view of the live set, so it reflects later changes.
        return Collections.unmodifiableSet(m_records);
    }

    /**
     * Counts the records in memory without checking the file.
     */
    public int getNumberOfRecords()
    {
        return m_records.size();
    }

    File getFile()
    {
        return m_file;
    }

    public void add(ChannelRecord record) throws IOException
    {
        m_records.add(record);
        save();
    }

    public void remove(ChannelRecord record) throws IOException
    {
        m_records.remove(record);
        save();
    }

    private boolean isFileModifiedSinceLoad()
    {
        // Any difference triggers a reload, not only a newer time.
        return m_file.lastModified() != m_fileModifiedLastRead;
    }

    public boolean reloadIfNeeded() throws IOException
    {
        if (isFileModifiedSinceLoad())
        {
            load();
            return true;
        }
        return false;
    }

    /**
     * Replaces the records with the contents of the file.
     * 
     * @throws IOException
     */
    protected final void load() throws IOException
    {
        FileReader r = null;
        try
        {
            r = new FileReader(m_file);
            // The set is cleared before reading, so if readRecords throws it is left empty and the
            // old time is kept, and the next check tries again.
            m_records.clear();
            m_records.addAll(m_binderMarshaller.readRecords(r));
            m_fileModifiedLastRead = m_file.lastModified();
        }
        finally
        {
            if (r != null)
                r.close();
        }
    }

    protected void save() throws IOException
    {
        FileWriter f = null;
        try
        {
            f = new FileWriter(m_file);
            // A copy is passed because writeRecords sorts the list it is given.
            m_binderMarshaller.writeRecords(f, new ArrayList<ChannelRecord>(m_records));
            m_fileModifiedLastRead = m_file.lastModified();
        }
        finally
        {
            if (f != null)
                f.close();
        }
    }

    public void clear() throws IOException
    {
        m_records.clear();
        save();
    }

}
