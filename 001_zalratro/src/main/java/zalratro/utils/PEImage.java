package zalratro.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a PE file's headers through little-endian helpers and indexes its resource tree by name.
 * Resource data is read lazily, so the file must stay open until every getResource call is done.
 */
public class PEImage {
	private static final Logger logger = LoggerFactory.getLogger(PEImage.class);
	private final RandomAccessFile f;

	/**
	 * Pulls the "JSIMAGE" resource out of edizm.exe and unpacks it as a jar under the ~JSIMAGE
	 * directory.
	 */
	public static void main(String[] args) throws Exception {
		RandomAccessFile f = new RandomAccessFile("edizm.exe", "r");

		PEImage pe = new PEImage(f);

		byte[] buf = pe.getResource("JSIMAGE");

		// The file can be closed here because getResource has already copied the resource bytes
		// into buf.
		f.close();
		
		File tmp = new File("~JSIMAGE");
		if(!tmp.exists()) {
			tmp.mkdirs();
		}
		// The trailing separator makes the prefix test below match only paths inside tmp, not a
		// sibling such as ~JSIMAGE2.
		String base = tmp.getCanonicalPath() + File.separator;

		JarInputStream jar = new JarInputStream(new ByteArrayInputStream(buf));
		try {
			JarEntry e;
			while((e=jar.getNextJarEntry())!=null) {
				logger.info(e.getName());

				File ef = new File(tmp,e.getName());
				// Rejects entries whose canonical path leaves tmp, e.g. "../x". Appending the
				// separator lets an entry that resolves to tmp itself pass.
				if(!(ef.getCanonicalPath() + File.separator).startsWith(base)) {
					throw new IOException("Недопустимое имя элемента архива \""+e.getName()+"\"");
				}

				if(e.isDirectory()) {
					if(!ef.exists()) {
						ef.mkdirs();
					}
				} else {
					ef.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(ef);
					try {
						byte[] buf1 = new byte[1024];
						int r;
						while(jar.available()>0 && (r = jar.read(buf1))>0) {
							out.write(buf1, 0, r);
						}
					} finally {
						out.close();
					}
				}
				
				jar.closeEntry();
			}

		} finally {
			jar.close();
		}
	}

	/**
	 * Parses the headers in file order: the DOS header, then the NT headers at e_lfanew, then the
	 * section table, then the resource directory if one is found. Throws if either signature does
	 * not match.
	 */
	public PEImage(RandomAccessFile f) throws Exception {
		this.f = f;

		dos.load();

		f.seek(dos.e_lfanew);

		nt.load();

		// 0x20b marks PE32+, whose wider fields shift the data directories away from where
		// nt.load() read them, so they are read again. 24 is the 4-byte signature plus the 20-byte
		// file header.
		if(nt.OptionalHeader.Magic==0x20b) {
			// PE32+: data directories start 112 bytes into the optional header
			f.seek(dos.e_lfanew + 24 + 112);
			readArray(nt.OptionalHeader.DataDirectory);
		}
		// The section table follows the optional header at its declared size, not where the reads
		// stopped. The mask treats the WORD as unsigned.
		f.seek(dos.e_lfanew + 24 + (nt.FileHeader.SizeOfOptionalHeader & 0xffff));

		IMAGE_SECTION_HEADER rsrc_tmp = null;
		// A section counts as the resource section only when its VirtualAddress equals the
		// resource directory's RVA exactly. If several match, the last one wins; if none match, no
		// resources are indexed.
		for(int i=0;i<nt.FileHeader.NumberOfSections;i++) {
			IMAGE_SECTION_HEADER tmp = new IMAGE_SECTION_HEADER();
			tmp.load();

			sh.add(tmp);
			
			// data directory 2 is the resource directory
			if(nt.OptionalHeader.DataDirectory[2].VirtualAddress==tmp.VirtualAddress) {
				rsrc_tmp = tmp;
			}
		}
		
		this.rsrc = rsrc_tmp;
		
		if(rsrc!=null) {
			f.seek(rsrc.PointerToRawData);
			readResourceList(null);
		}
	}
	
	public String[] getResourceNames() {
		Set<String> s = res.keySet();
		return s.toArray(new String[s.size()]);
	}
	
	/**
	 * Returns null for an unknown name. Otherwise it reads Size bytes from the file again on each
	 * call.
	 */
	public byte[] getResource(String name) throws Exception {
		IMAGE_RESOURCE_DATA_ENTRY data = res.get(name);
		if(data==null) {
			return null;
		}
		
		return data.readData();
	}

	private final IMAGE_DOS_HEADER dos = new IMAGE_DOS_HEADER();
	private final IMAGE_NT_HEADERS nt = new IMAGE_NT_HEADERS();
	private final List<IMAGE_SECTION_HEADER> sh = new ArrayList<IMAGE_SECTION_HEADER>();
	private final IMAGE_SECTION_HEADER rsrc;
	
	/**
	 * Keyed by the nearest string name on the path to each leaf. A later leaf with the same key
	 * replaces an earlier one.
	 */
	private final Map<String, IMAGE_RESOURCE_DATA_ENTRY> res = new HashMap<String, IMAGE_RESOURCE_DATA_ENTRY>(); 
	
	/**
	 * Expects f to be positioned at a resource directory. Entries that only have an integer ID
	 * inherit parent as their name. For example, type "JSIMAGE" → ID 1 → language ID stores the
	 * data as "JSIMAGE". An ID with no named ancestor becomes "RES_<id>", e.g. RES_10.
	 */
	private void readResourceList(String parent) throws Exception {
		IMAGE_RESOURCE_DIRECTORY rdir = new IMAGE_RESOURCE_DIRECTORY();
		rdir.load();
		
		// All entries are read before any of them is followed, because readName and the recursion
		// seek f away from the entry array.
		List<IMAGE_RESOURCE_DIRECTORY_ENTRY> list = new ArrayList<IMAGE_RESOURCE_DIRECTORY_ENTRY>();
		
		// The named entries and the ID entries follow the header back to back, so one loop reads
		// both.
		int count = rdir.NumberOfNamedEntries + rdir.NumberOfIdEntries;
		for(int i=0;i<count;i++) {
			IMAGE_RESOURCE_DIRECTORY_ENTRY e = new IMAGE_RESOURCE_DIRECTORY_ENTRY();
			e.load();
			list.add(e);
		}
		
		for(IMAGE_RESOURCE_DIRECTORY_ENTRY e: list) {
			String name = e.readName();
			if(name==null) {
				name = parent;
			}
			
			if(name==null) {
				name = "RES_"+stripHighBit(e.Name);
			}
			
			if(e.isList()) {
				// Directory offsets are relative to the start of the resource section in the file.
				// The high bit only flags a subdirectory, e.g. 0x80000018 → 0x18.
				f.seek(rsrc.PointerToRawData + stripHighBit(e.OffsetToData));
				readResourceList(name);
			} else {
				// The high bit is clear here, so the offset is used as is.
				f.seek(rsrc.PointerToRawData + e.OffsetToData);
				IMAGE_RESOURCE_DATA_ENTRY data = new IMAGE_RESOURCE_DATA_ENTRY();
				data.load();

				res.put(name, data);
			}
		}
	}

	/**
	 * Clears the flag bit, e.g. 0x80000020 → 0x20.
	 */
	private static int stripHighBit(int i) {
		return i&0x7fffffff;
	} 
	
	/**
	 * The arithmetic shift fills every bit with the sign, so the mask keeps just one of them.
	 */
	private static boolean isHighBitSet(int i) {
		return ((i>>31)&1)==1;
	}

	private byte readByte() throws IOException {
		return f.readByte();
	}
	
	/**
	 * RandomAccessFile reads big-endian while PE fields are little-endian, so the bytes are
	 * swapped; readInt does the same.
	 */
	private short readShort() throws IOException {
		return Short.reverseBytes(f.readShort());
	}
	
	private int readInt() throws IOException {
		return Integer.reverseBytes(f.readInt());
	}
	
	/**
	 * Primitive arrays are filled element by element. Object arrays must already hold PackedRecord
	 * instances, which are loaded in place. A non-array argument reads nothing.
	 */
	private void readArray(Object array) throws Exception {
		Class type = array.getClass().getComponentType();
		if(type==null) return;
		
		if(type.isPrimitive()) {
			int len = Array.getLength(array);
			
			for(int i=0;i<len;i++) {
				Array.set(array, i, readValue(type));
			}
		} else {
			int len = Array.getLength(array);
			for(int i=0;i<len;i++) {
				((PackedRecord)Array.get(array, i)).load();
			}
		}
	}

	/**
	 * Only byte, short and int are supported; any other type throws.
	 */
	private Object readValue(Class type) throws Exception {
		if(byte.class.equals(type)) {
			return readByte();
		}
		if(short.class.equals(type)) {
			return readShort();
		}
		if(int.class.equals(type)) {
			return readInt();
		}
		
		throw new Exception("Тип не поддерживается \""+type.getName()+"\"");
	}

	// ***********************************************************************************
	public static short IMAGE_DOS_SIGNATURE = 23117;
	public static short IMAGE_OS2_SIGNATURE = 17742;
	public static short IMAGE_OS2_SIGNATURE_LE = 17740;
	public static short IMAGE_VXD_SIGNATURE = 17740;
	public static int IMAGE_NT_SIGNATURE = 17744;
	public static int IMAGE_SIZEOF_SHORT_NAME = 8;
	public static int IMAGE_SIZEOF_SECTION_HEADER = 40;
	public static int IMAGE_NUMBEROF_DIRECTORY_ENTRIES = 16;

	/**
	 * These high-bit flags apply to Name and OffsetToData; stripHighBit and isHighBitSet test and
	 * clear them.
	 */
	public static int IMAGE_RESOURCE_NAME_IS_STRING = 0x80000000;
	public static int IMAGE_RESOURCE_DATA_IS_DIRECTORY = 0x80000000;
	public static int IMAGE_OFFSET_STRIP_HIGH = 0x7fffffff;
	
	/**
	 * Each record reads its fields from the current position of f in declaration order and leaves
	 * f just past them.
	 */
	private abstract class PackedRecord {
		public abstract void load() throws Exception;
	}
	
//	struct _IMAGE_DOS_HEADER { // DOS .EXE header
//		 WORD   e_magic;        // Magic number
//		 WORD   e_cblp;         // Bytes on last page of file
//		 WORD   e_cp;           // Pages in file
//		 WORD   e_crlc;         // Relocations
//		 WORD   e_cparhdr;      // Size of header in paragraphs
//		 WORD   e_minalloc;     // Minimum extra paragraphs needed
//		 WORD   e_maxalloc;     // Maximum extra paragraphs needed
//		 WORD   e_ss;           // Initial (relative) SS value
//		 WORD   e_sp;           // Initial SP value
//		 WORD   e_csum;         // Checksum
//		 WORD   e_ip;           // Initial IP value
//		 WORD   e_cs;           // Initial (relative) CS value
//		 WORD   e_lfarlc;       // File address of relocation table
//		 WORD   e_ovno;         // Overlay number
//		 WORD   e_res[4];       // Reserved words
//		 WORD   e_oemid;        // OEM identifier (for e_oeminfo)
//		 WORD   e_oeminfo;      // OEM information; e_oemid specific
//		 WORD   e_res2[10];     // Reserved words
//		 LONG   e_lfanew;       // File address of new exe header
//	};
	private class IMAGE_DOS_HEADER extends PackedRecord {
		short e_magic;
		short e_cblp;
		short e_cp;
		short e_crlc;
		short e_cparhdr;
		short e_minalloc;
		short e_maxalloc;
		short e_ss;
		short e_sp;
		short e_csum;
		short e_ip;
		short e_cs;
		short e_lfarlc;
		short e_ovno;
		final short[] e_res = new short[4];
		short e_oemid;
		short e_oeminfo;
		final short[] e_res2 = new short[10];
		/**
		 * File offset of the NT headers; the constructor seeks there.
		 */
		int e_lfanew;
		
		@Override
		public void load() throws Exception {
			e_magic = readShort();
			
			// Checked before any further read, so a file of another format fails at once.
			if(e_magic!=IMAGE_DOS_SIGNATURE) {
				throw new Exception("Неверный формат файла");
			}
			
			e_cblp = readShort();
			e_cp = readShort();
			e_crlc = readShort();
			e_cparhdr = readShort();
			e_minalloc = readShort();
			e_maxalloc = readShort();
			e_ss = readShort();
			e_sp = readShort();
			e_csum = readShort();
			e_ip = readShort();
			e_cs = readShort();
			e_lfarlc = readShort();
			e_ovno = readShort();
			readArray(e_res);
			e_oemid = readShort();
			e_oeminfo = readShort();
			readArray(e_res2);
			e_lfanew = readInt();
		}
	}
	
//	typedef struct _IMAGE_FILE_HEADER {	// Size = 20
//		WORD    Machine;
//		WORD    NumberOfSections;
//		DWORD   TimeDateStamp;
//		DWORD   PointerToSymbolTable;
//		DWORD   NumberOfSymbols;
//		WORD    SizeOfOptionalHeader;
//		WORD    Characteristics;
//	} IMAGE_FILE_HEADER;
	private class IMAGE_FILE_HEADER extends PackedRecord {
		short Machine;
		public short NumberOfSections;
		int TimeDateStamp;
		int PointerToSymbolTable;
		int NumberOfSymbols;
		short SizeOfOptionalHeader;
		short Characteristics;
		
		@Override
		public void load() throws Exception {
			Machine = readShort();
			NumberOfSections = readShort();
			TimeDateStamp = readInt();
			PointerToSymbolTable = readInt();
			NumberOfSymbols = readInt();
			SizeOfOptionalHeader = readShort();
			Characteristics = readShort();
		}
	}
	
	// typedef struct _IMAGE_DATA_DIRECTORY {	// Size = 8
	//	    DWORD   VirtualAddress;
	//	    DWORD   Size;
	// } IMAGE_DATA_DIRECTORY, *PIMAGE_DATA_DIRECTORY;
	private class IMAGE_DATA_DIRECTORY extends PackedRecord {
		int VirtualAddress;
		int Size;
		
		@Override
		public void load() throws Exception {
			VirtualAddress = readInt();
			Size = readInt();
		}
	}

	//typedef struct _IMAGE_OPTIONAL_HEADER {	// Size = 224
	//	// Standard fields.
	//	WORD    Magic;
	//	BYTE    MajorLinkerVersion;
	//	BYTE    MinorLinkerVersion;
	//	DWORD   SizeOfCode;
	//	DWORD   SizeOfInitializedData;
	//	DWORD   SizeOfUninitializedData;
	//	DWORD   AddressOfEntryPoint;
	//	DWORD   BaseOfCode;
	//	DWORD   BaseOfData;
	//	// NT additional fields.
	//	DWORD   ImageBase;
	//	DWORD   SectionAlignment;
	//	DWORD   FileAlignment;
	//	WORD    MajorOperatingSystemVersion;
	//	WORD    MinorOperatingSystemVersion;
	//	WORD    MajorImageVersion;
	//	WORD    MinorImageVersion;
	//	WORD    MajorSubsystemVersion;
	//	WORD    MinorSubsystemVersion;
	//	DWORD   Reserved1;
	//	DWORD   SizeOfImage;
	//	DWORD   SizeOfHeaders;
	//	DWORD   CheckSum;
	//	WORD    Subsystem;
	//	WORD    DllCharacteristics;
	//	DWORD   SizeOfStackReserve;
	//	DWORD   SizeOfStackCommit;
	//	DWORD   SizeOfHeapReserve;
	//	DWORD   SizeOfHeapCommit;
	//	DWORD   LoaderFlags;
	//	DWORD   NumberOfRvaAndSizes;
	//
	//	IMAGE_DATA_DIRECTORY DataDirectory[IMAGE_NUMBEROF_DIRECTORY_ENTRIES];
	//} IMAGE_OPTIONAL_HEADER, *PIMAGE_OPTIONAL_HEADER;
	private class IMAGE_OPTIONAL_HEADER extends PackedRecord {
		short Magic;
		byte MajorLinkerVersion;
		byte MinorLinkerVersion;
		int SizeOfCode;
		int SizeOfInitializedData;
		int SizeOfUninitializedData;
		int AddressOfEntryPoint;
		int BaseOfCode;
		int BaseOfData;
		int ImageBase;
		int SectionAlignment;
		int FileAlignment;
		short MajorOperatingSystemVersion;
		short MinorOperatingSystemVersion;
		short MajorImageVersion;
		short MinorImageVersion;
		short MajorSubsystemVersion;
		short MinorSubsystemVersion;
		int Reserved1;
		public int SizeOfImage;
		int SizeOfHeaders;
		int CheckSum;
		short Subsystem;
		short DllCharacteristics;
		int SizeOfStackReserve;
		int SizeOfStackCommit;
		int SizeOfHeapReserve;
		int SizeOfHeapCommit;
		int LoaderFlags;
		int NumberOfRvaAndSizes;
		final IMAGE_DATA_DIRECTORY[] DataDirectory;
		
		{
			// Pre-filled so that readArray can load each record in place.
			DataDirectory = new IMAGE_DATA_DIRECTORY[IMAGE_NUMBEROF_DIRECTORY_ENTRIES];
			for(int i=0;i<DataDirectory.length;i++) {
				DataDirectory[i] = new IMAGE_DATA_DIRECTORY();
			}
		}
		
		@Override
		public void load() throws Exception {
			// Reads the PE32 layout. For PE32+ the fields from BaseOfData on do not match, and
			// only DataDirectory is read again by the constructor.
			Magic = readShort();
			MajorLinkerVersion = readByte();
			MinorLinkerVersion = readByte();
			SizeOfCode = readInt();
			SizeOfInitializedData = readInt();
			SizeOfUninitializedData = readInt();
			AddressOfEntryPoint = readInt();
			BaseOfCode = readInt();
			BaseOfData = readInt();
			ImageBase = readInt();
			SectionAlignment = readInt();
			FileAlignment = readInt();
			MajorOperatingSystemVersion = readShort();
			MinorOperatingSystemVersion = readShort();
			MajorImageVersion = readShort();
			MinorImageVersion = readShort();
			MajorSubsystemVersion = readShort();
			MinorSubsystemVersion = readShort();
			Reserved1 = readInt();
			SizeOfImage = readInt();
			SizeOfHeaders = readInt();
			CheckSum = readInt();
			Subsystem = readShort();
			DllCharacteristics = readShort();
			SizeOfStackReserve = readInt();
			SizeOfStackCommit = readInt();
			SizeOfHeapReserve = readInt();
			SizeOfHeapCommit = readInt();
			LoaderFlags = readInt();
			NumberOfRvaAndSizes = readInt();
			readArray(DataDirectory);
		}
	}

//	typedef struct _IMAGE_SECTION_HEADER {	// Size = 40
//	    BYTE    Name[IMAGE_SIZEOF_SHORT_NAME];
//	    union {
//	            DWORD   PhysicalAddress;
//	            DWORD   VirtualSize;
//	    } Misc;
//	    DWORD   VirtualAddress;
//	    DWORD   SizeOfRawData;			// размер кодовой секции на диске кратно FileAlignment из OPTIONAL_HEADER
//	    								// в случае секций без сырых данных (напр. .reloc) = 0
//	    DWORD   PointerToRawData;
//	    DWORD   PointerToRelocations;
//	    DWORD   PointerToLinenumbers;
//	    WORD    NumberOfRelocations;
//	    WORD    NumberOfLinenumbers;
//	    DWORD   Characteristics;
//	} IMAGE_SECTION_HEADER, *PIMAGE_SECTION_HEADER;
	private class IMAGE_SECTION_HEADER extends PackedRecord {
		final byte[] Name = new byte[IMAGE_SIZEOF_SHORT_NAME];
		int PhysicalAddress;	// union with VirtualSize
		public int VirtualAddress;
		public int SizeOfRawData;
		public int PointerToRawData;
		int PointerToRelocations;
		int PointerToLinenumbers;
		short NumberOfRelocations;
		short NumberOfLinenumbers;
		int Characteristics;
		
		@Override
		public void load() throws Exception {
			readArray(Name);
			PhysicalAddress = readInt();	// union with VirtualSize
			VirtualAddress = readInt();
			SizeOfRawData = readInt();
			PointerToRawData = readInt();
			PointerToRelocations = readInt();
			PointerToLinenumbers = readInt();
			NumberOfRelocations = readShort();
			NumberOfLinenumbers = readShort();
			Characteristics = readInt();
		}
	}
	
//	typedef struct _IMAGE_NT_HEADERS {
//		DWORD Signature;
//		IMAGE_FILE_HEADER FileHeader;					// SizeOfOptionalHeader=0xE0=224
//		IMAGE_OPTIONAL_HEADER OptionalHeader;
//	} IMAGE_NT_HEADERS;
	private class IMAGE_NT_HEADERS extends PackedRecord {
		int Signature;
		final IMAGE_FILE_HEADER FileHeader = new IMAGE_FILE_HEADER();
		final IMAGE_OPTIONAL_HEADER OptionalHeader = new IMAGE_OPTIONAL_HEADER();
		
		@Override
		public void load() throws Exception {
			Signature = readInt();
			
			if(Signature!=IMAGE_NT_SIGNATURE) {
				throw new Exception("Неверный формат файла");
			}
			
			FileHeader.load();
			OptionalHeader.load();
		}
	}

//	typedef struct _IMAGE_RESOURCE_DIRECTORY {
//	    DWORD   Characteristics;
//	    DWORD   TimeDateStamp;
//	    WORD    MajorVersion;
//	    WORD    MinorVersion;
//	    WORD    NumberOfNamedEntries;
//	    WORD    NumberOfIdEntries;
//		//    IMAGE_RESOURCE_DIRECTORY_ENTRY DirectoryEntries[];
//	} IMAGE_RESOURCE_DIRECTORY, *PIMAGE_RESOURCE_DIRECTORY;
	private class IMAGE_RESOURCE_DIRECTORY extends PackedRecord {
		int Characteristics;
		int TimeDateStamp;
		short MajorVersion;
		short MinorVersion;
		short NumberOfNamedEntries;
		short NumberOfIdEntries;

		@Override
		public void load() throws Exception {
			Characteristics = readInt();
			TimeDateStamp = readInt();
			MajorVersion = readShort();
			MinorVersion = readShort();
			NumberOfNamedEntries = readShort();
			NumberOfIdEntries = readShort();
		}
	}
	//	typedef struct _IMAGE_RESOURCE_DIRECTORY_ENTRY {
	//  	DWORD Name;
	//	    DWORD OffsetToData;
	//	} IMAGE_RESOURCE_DIRECTORY_ENTRY, *PIMAGE_RESOURCE_DIRECTORY_ENTRY;

	private class IMAGE_RESOURCE_DIRECTORY_ENTRY extends PackedRecord {
		int Name;
		int OffsetToData;
		
		/**
		 * A set high bit means OffsetToData points to a subdirectory rather than to a data entry.
		 */
		public boolean isList() {
			return isHighBitSet(OffsetToData);
		}
		
		/**
		 * Returns null for an integer ID. A string name moves f, so callers must not rely on its
		 * position afterwards.
		 */
		public String readName() throws Exception {
			if(isHighBitSet(Name)) {
				f.seek(rsrc.PointerToRawData + stripHighBit(Name));
				IMAGE_RESOURCE_DIR_STRING_U s = new IMAGE_RESOURCE_DIR_STRING_U();
				s.load();
				
				return s.NameString;
			} else {
				return null;
			}
		}
		
		@Override
		public void load() throws Exception {
			Name = readInt();
			OffsetToData = readInt();
		}
	}
	
//	typedef struct _IMAGE_RESOURCE_DATA_ENTRY {
//		DWORD   OffsetToData;
//		DWORD   Size;
//		DWORD   CodePage;
//		DWORD   Reserved;
//	} IMAGE_RESOURCE_DATA_ENTRY, *PIMAGE_RESOURCE_DATA_ENTRY;

	private class IMAGE_RESOURCE_DATA_ENTRY extends PackedRecord {
		/**
		 * An RVA, not a file offset; readData converts it.
		 */
		int OffsetToData;
		int Size;
		int CodePage;
		int Reserved;
		
		public byte[] readData() throws Exception {
			// Converts the RVA to a file offset. E.g. section VA 0x5000, raw pointer 0x1000 and
			// OffsetToData 0x5200 give file offset 0x1200.
			f.seek(rsrc.PointerToRawData - rsrc.VirtualAddress + OffsetToData);
			
			byte[] buf = new byte[Size];
			f.readFully(buf);
			
			return buf;
		}
		
		@Override
		public void load() throws Exception {
			OffsetToData = readInt();
			Size = readInt();
			CodePage = readInt();
			Reserved = readInt();
		}
	}
	
//	typedef struct _IMAGE_RESOURCE_DIR_STRING_U {
//	    WORD    Length;
//	    WCHAR   NameString[ 1 ];
//	} IMAGE_RESOURCE_DIR_STRING_U, *PIMAGE_RESOURCE_DIR_STRING_U;

	private class IMAGE_RESOURCE_DIR_STRING_U extends PackedRecord {
		/**
		 * Counts UTF-16 code units, not bytes. There is no terminating zero.
		 */
		short Length;
		String NameString;
		
		@Override
		public void load() throws Exception {
			Length = readShort();
			
			char[] buf = new char[Length];
			for(int i=0;i<buf.length;i++) {
				buf[i] = (char)readShort();
			}
			
			NameString = new String(buf);
		}
	}
	
	
	public static int rtNewResource = 0x2000; // Flag added to resource type ID integers
	
	// Resource type IDs
	public static int rtError = 0x7fff;
	public static int rtUnknown0 = 0;
	public static int rtCursorEntry = 1;
	public static int rtBitmap = 2;
	public static int rtIconEntry = 3;
	public static int rtMenu = 4;
	public static int rtDialog = 5;
	public static int rtString = 6;
	public static int rtFontDir = 7;
	public static int rtFont = 8;
	public static int rtAccelerators = 9;
	public static int rtRCData = 10;
	public static int rtMessageTable = 11;
	public static int rtCursor = 12;
	public static int rtUnknown13 = 13;
	public static int rtIcon = 14;
	public static int rtUnknown15 = 15;
	public static int rtVersion = 16;
	public static int rtManifest = 24;
	// Resource types combined with the rtNewResource flag
	public static int rtNewBitmap =(rtBitmap | rtNewResource);
	public static int rtNewMenu =(rtMenu | rtNewResource);
	public static int rtNewDialog =(rtDialog |rtNewResource);
	public static int StringsPerBlock = 16;

}
