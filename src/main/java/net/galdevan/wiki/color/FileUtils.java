/*
 * Static helpers for copying streams and files, reading a JSON object from a file, and probing
 * whether a directory accepts new files.
 */
package net.galdevan.wiki.color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class FileUtils {
	/**
	 * Copies in 1 KB blocks and always closes both streams, even when a read or write throws.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buff = new byte[1024];
			int read;
			// The loop ends on end of stream (-1) or on a read that returns 0 bytes.
			while ((read = in.read(buff)) > 0)
				out.write(buff, 0, read);
		}
		finally {
			// Nested finally blocks make sure the input is closed even if flushing or closing the
			// output fails.
			try {
				if (out != null) {
					try {
						out.flush();
					}
					finally {
						out.close();
					}
				}
			}
			finally {
				if (in != null)
					in.close();
			}
		}
	}

	public static void copyFile(File src, File dest) throws IOException {
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out;
		try {
			out = new FileOutputStream(dest);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		copyStream(in, out);
	}
	
    public static JSONObject readJsonFile(File file) {
        try {
            // The buffer is sized from the file length and a single read fills it.
            char[] chars = new char[(int)file.length()];
            FileReader reader = new FileReader(file);
            reader.read(chars, 0, chars.length);
            reader.close();
            String str = new String(chars);
            // Empty files or text not starting with '{' return null, as does any read or parse
            // exception.
            if (str.length() != 0 && str.charAt(0) == '{')
                return new JSONObject(str);
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static boolean canWriteDir(String path) {
    	File file = new File(path);
		if (!file.canWrite())
			return false;
		else {
			// Write access is confirmed by creating and deleting a "testfile" entry; any exception
			// there returns false.
			file = new File(file, "testfile");
			try {
				file.createNewFile();
				file.delete();
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}
    }
}
