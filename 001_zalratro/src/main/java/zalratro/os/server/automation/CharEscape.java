package zalratro.os.server.automation;

public class CharEscape {
	
	private final char escapeChar;
	private final char escapeBackupChar;
	private final char hiddenChar;
	private final char hiddenBackupChar;

	public CharEscape(char escapeChar, char escapeBackupChar, char hiddenChar, char hiddenBackupChar) {
		this.escapeChar = escapeChar;
		this.escapeBackupChar = escapeBackupChar;
		this.hiddenChar = hiddenChar;
		this.hiddenBackupChar = hiddenBackupChar;
	}

	public String escape(String value) {
		int delta = 0;
		for(int i = 0; i < value.length(); i++) {
			char item = value.charAt(i);
			if(item == escapeChar || item == hiddenChar) {
				delta++;
			}
		}
		
		if(delta == 0) {
			return value;
		} else {
			char[] result = new char[value.length()+delta];
			int j=0;
			for(int i = 0; i < value.length(); i++) {
				char item = value.charAt(i);
				if(item == escapeChar) {
					result[j++] = escapeChar;
					result[j++] = escapeBackupChar;
				} else if(item == hiddenChar) {
					result[j++] = escapeChar;
					result[j++] = hiddenBackupChar;
				} else {
					result[j++] = item;
				}
			}
			
			return new String(result);
		}
	}

	public String restore(String escapedValue) {
		int delta = 0;
		for(int i = 0; i < escapedValue.length(); i++) {
			if(escapedValue.charAt(i) == escapeChar) {
				delta++;
			}
		}
		
		if(delta == 0) {
			return escapedValue;
		} else {
			char[] result = new char[escapedValue.length()-delta];
			for(int i=0, j=0; i < escapedValue.length(); j++) {
				char item = escapedValue.charAt(i++);
				if(item == escapeChar) {
					item = escapedValue.charAt(i++);
					if(item == escapeBackupChar) {
						result[j] = escapeChar;
					} else if(item == hiddenBackupChar) {
						result[j] = hiddenChar;
					} else {
						throw new IllegalArgumentException(String.format("Unexpected escaped char [%c]", item));
					}
				} else {
					result[j] = item;
				}
			}
			
			return new String(result);
		}
	}
}
