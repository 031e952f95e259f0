import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/* A table of strings: UTF-8 text, line n is string n; "\n" in a line stands for a new line. */
public class StringTable {
	private Vector strings = new Vector();

	public StringTable(int resourceId) {
		try {
			InputStreamReader in = new InputStreamReader(Resources.open(Integer.toHexString(resourceId)), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					strings.addElement(line.toString());
					line.setLength(0);
				} else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
					line.setCharAt(line.length() - 1, '\n');
				} else {
					line.append((char) c);
				}
			}
			strings.addElement(line.toString());
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("string table " + Integer.toHexString(resourceId));
		}
	}

	public String get(int id) {
		return (String) strings.elementAt(id);
	}
}
