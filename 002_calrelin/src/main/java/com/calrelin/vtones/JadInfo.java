/*
 * Parses descriptor text line by line for the name, vendor and jar size of a MIDlet, and combines
 * them with a price into a Finnish description block. The constructor fills vendor and jarSize,
 * and buildDescription reads them.
 */
package com.calrelin.vtones;

public class JadInfo
{
    public String name;
    public String vendor;
    public int jarSize;

    JadInfo(byte[] jadData)
    {
        String text = new String(jadData);
        do
        {
            int i = text.indexOf('\n');
            String line = null;
            if (i >= 0)
            {
                line = text.substring(0, i);
                // When no newline remains, the rest of the text becomes the last line. A trailing
                // newline ends the loop with text set to null rather than an empty string.
                text = i == text.length() - 1 ? null : text.substring(i + 1);
            }
            else
            {
                line = text;
                text = null;
            }

            i = line.indexOf(':');
            // A line needs a key of at least one character and at least two characters after the
            // colon, so "a:5" is skipped while "a: 5" is read. Keys are compared in lower case.
            if (i > 0 && i < line.length() - 2)
            {
                String key = line.substring(0, i).toLowerCase();
                String value = line.substring(i + 1).trim();
                if (key.equals("midlet-name"))
                    name = value;
                else if (key.equals("midlet-vendor"))
                    vendor = value;
                else if (key.equals("midlet-jar-size"))
                {
                    // A non-numeric size leaves jarSize unchanged, which is 0 unless an earlier
                    // line set it.
                    try { jarSize = Integer.parseInt(value); }
                    catch (Exception e) { }
                }
            }
            System.gc();
        }
        while (text != null);
    }

    public String buildDescription(int priceInCents)
    {
        // For example, 250 cents gives euros 2 and cents "50". 205 gives cents "5", which is
        // padded below to "2,05".
        int euros = priceInCents / 100;
        String cents = Integer.toString(priceInCents % 100);

        StringBuffer desc = new StringBuffer();

        desc.append('\n');
        desc.append('\n');
        desc.append("Valmistaja: ");
        desc.append(vendor);
        desc.append('\n');
        desc.append("Koko: n.");
        desc.append(jarSize/1024);
        desc.append(" Kt");
        desc.append('\n');
        if (priceInCents == 0)
            desc.append("Hinta 0 \u20ac.");
        else
        {
            desc.append("Hinta ");
            desc.append(euros);
            desc.append(",");
            if (cents.length() == 1)
                desc.append('0');
            desc.append(cents);
            desc.append(" \u20ac. Veloitetaan matkapuhelinlaskulla.");
        }

        return desc.toString();
    }
}
