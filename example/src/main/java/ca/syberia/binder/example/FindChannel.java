/*
 * Takes a binder location, a dotted channel path and an ISO 8601 time from the command line. It
 * loads the binder through BinderKeeper, looks up the channel at that time and prints either the
 * channel's CSV row or a not-found message. The keeper is reset with the source before getBinder
 * is read and reset again at the end.
 */
package ca.syberia.binder.example;

import ca.syberia.binder.BinderKeeper;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.file.BinderCsvMarshaller;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Time;
import ca.syberia.util.channelpath.ChannelPath;

import java.io.StringWriter;

/**
 * Looks a channel up through BinderKeeper and prints its CSV row.
 * Usage: FindChannel BINDER_URL_OR_CSV_PATH NET.STA.LOC.CHA TIME (e.g. 2024-01-01T00:00:00.000Z)
 */
public class FindChannel
{
    public static void main(String[] args) throws Exception
    {
        // Any count other than three prints the usage line and stops before anything is loaded.
        if (args.length != 3)
        {
            System.err.println("usage: FindChannel BINDER_URL_OR_CSV_PATH NET.STA.LOC.CHA TIME");
            return;
        }
        BinderKeeper keeper = new BinderKeeper(error -> System.err.println("Binder error: " + error));
        keeper.reset(true, args[0]);
        // Nothing is looked up when the keeper holds no binder after the reset.
        if (keeper.getBinder() == null)
            return;

        // The limit of -1 keeps empty parts, so "XX.STA..HHZ" gives four codes with an empty
        // location. A path with fewer than four parts makes the next line throw
        // ArrayIndexOutOfBoundsException.
        String[] codes = args[1].split("\\.", -1);
        ChannelPath channelPath = new ChannelPath(codes[0], codes[1], codes[2], codes[3]);
        // The time is parsed to seconds, then turned into nanoseconds and cast to long, which is
        // the unit findChannel takes.
        long timeNs = (long) Time.secondsToNanos(DateFormats.getISO8601StrictWithMillis().parseToSeconds(args[2]));
        ChannelRecord record = keeper.getBinder().findChannel(channelPath, timeNs);
        if (record == null)
        {
            System.out.println("The binder has no channel " + channelPath + " at " + args[2]);
        }
        else
        {
            StringWriter row = new StringWriter();
            BinderCsvMarshaller.writeRecord(row, record);
            System.out.print(row);
        }
        keeper.reset(false);
    }
}
