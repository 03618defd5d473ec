/*
 * Recolours a palette PNG resource. The constructor splits the file into chunks up to IEND, and
 * buildImage swaps in a new palette chunk plus a second chunk packed from the same colours.
 * toBytes then writes the signature and each chunk back out, with its length and a recomputed
 * CRC-32, as bytes for Image.createImage. The static initializer fills the CRC table once with the
 * standard reflected polynomial.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PngCodec
{


	private static final byte[] PNG_SIGNATURE = {
		 -119, 80, 78, 71, 13, 10, 26, 10
	 };
	private Vector chunks;
	private static int[] crcTable = new int[256];

	static
	{
		for (int i = 0; i < 256; i++) {
			int k = i;
			for (int l = 8; l > 0; l--) {
				if ((k & 1) == 1) {
					k = k >>> 1 ^ 0xedb88320;
				} else {
					k >>>= 1;
				}
			}

			crcTable[i] = k;
		}
	}

	public static Image buildImage(String resourcePath, int[] palette)
	{
		try {
			PngCodec pngCodec = new PngCodec(resourcePath);
			// Each palette entry contributes its low three bytes in red, green, blue order, so
			// 0x00FF8040 writes FF, 80, 40. Any exception, including one from a null palette,
			// makes the method return null.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(palette.length * 3);
			DataOutputStream dos = new DataOutputStream(bos);
			// PLTE chunk type
			dos.writeInt(1347179589);
			for (int index = 0; index < palette.length; index++) {
				int pixel = palette[index];
				dos.writeByte((byte) (pixel >> 16));
				dos.writeByte((byte) (pixel >> 8));
				dos.writeByte((byte) pixel);
			}

			PackedData paletteChunk = new PackedData(bos.toByteArray());
			// replaceChunk only substitutes a chunk whose type already exists in the file. If none
			// matches, the new chunk is silently dropped.
			pngCodec.replaceChunk(paletteChunk);
			PackedData alphaChunk = PackedData.pack(palette);
			pngCodec.replaceChunk(alphaChunk);
			byte[] pngData = pngCodec.toBytes();
			return Image.createImage(pngData, 0, pngData.length);
		} catch (Exception _ex) {
		}
		return null;
	}



    private PngCodec(String resourcePath)
    {
        chunks = new Vector();

        // An IOException ends parsing and keeps whatever chunks were collected before it.
        try
        {
            InputStream is = MenuCanvas.openResource(this.getClass(), resourcePath);
            DataInputStream dis = new DataInputStream(is);

            byte[] signature = new byte[PNG_SIGNATURE.length];  // PNG Signature
            try
            {
                dis.readFully(signature);

                // read chunks up to and including IEND
                PackedData chunkData;
                do
                {
                    int dataSize = dis.readInt();
                    // The four extra bytes hold the chunk type, which comes before the data.
                    byte[] data = new byte[dataSize + 4];

                    // read chunk type and data
                    dis.readFully(data);
                    // skip the CRC-32 checksum of chunk type and data
                    dis.readInt();

                    chunkData = new PackedData(data);
                    chunks.addElement( chunkData );
                }
                // 1229278788 is the IEND chunk type
                while( 1229278788 != chunkData.chunkType);
            }
            finally
            {
                dis.close();
            }
        }
        catch(IOException ioexception) { }

    }


    /**
     * Matches chunks by their type code, which PackedData stores in its chunkType field.
     */
    private boolean replaceChunk(PackedData chunkData)
    {
        // Only the first chunk with a matching type is replaced, and the method returns false when
        // no chunk has that type.
        for(int chunkNumber = 0; chunkNumber < chunks.size(); chunkNumber++)
        {
            PackedData currentChunk = (PackedData)chunks.elementAt(chunkNumber);
            if(currentChunk.chunkType == chunkData.chunkType)
            {
                chunks.setElementAt(chunkData, chunkNumber);
                return true;
            }
        }
        return false;
    }



	/**
	 * Converts the PNG to byte array.
	 *
	 * @return The PNG in a byte array.
	 * @throws IOException
	 */
	private byte[] toBytes() throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream pngOutput = new DataOutputStream(byteArrayOutputStream);
		pngOutput.write(PNG_SIGNATURE);
		for (int i = 0; i < chunks.size(); i++) {
			PackedData packedData = (PackedData) chunks.elementAt(i);
			pngOutput.writeInt(packedData.payload.length);

			ByteArrayOutputStream crcByteArrayOutputStream = new ByteArrayOutputStream(4 + packedData.payload.length);
			DataOutputStream crcDataOutputStream = new DataOutputStream(crcByteArrayOutputStream);
			crcDataOutputStream.writeInt(packedData.chunkType);
			crcDataOutputStream.write(packedData.payload);

			byte[] crcData = crcByteArrayOutputStream.toByteArray();
			// crc32 starts from all ones and does not invert at the end, so complementing its
			// result here gives the final CRC over type and data.
			int checksum = ~crc32(crcData, 0, crcData.length);
			pngOutput.write(crcData);
			pngOutput.writeInt(checksum);
		}
		return byteArrayOutputStream.toByteArray();
	}

	static int crc32(byte[] data, int i, int length)
	{
		int crc = -1;
		while ( length-- != 0 ) {
			// Masking with 0xff drops the sign extension of the byte before it indexes the table.
			crc = crcTable[ ( crc ^ data[i++] ) & 0xff ] ^ ( crc >>> 8 );
		}
		return crc;
	}
}
