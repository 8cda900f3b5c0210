/*
 * Decodes a tagged binary object stream: each value starts with an encoding byte whose position in
 * EncodingKind selects how the following bytes are read. Strings and objects get reference IDs in
 * the order they are first read, so later back-reference tokens return the same instance by index.
 * Object tokens carry a type ID that picks a reader from a static table, and those readers call
 * back into this reader for their fields. Construction goes through fromInputStream, which checks
 * a two-byte header first.
 */
package mono.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.stream.Stream;

public class ObjectReader
{
	/**
	 * Header bytes the stream must start with; any other first two bytes are rejected.
	 */
	private static final byte VersionByte1 = (byte)0xAA;
	private static final byte VersionByte2 = (byte)0x07;
	private static final long SerializationVersion = 1;

	/**
	 * Per-reader tables of values seen so far; the index in each list is the reference ID that
	 * back-reference tokens use.
	 */
	private ReferenceMap<String> stringReferenceMap = new ReferenceMap<>();
	private ReferenceMap<Object> objectReferenceMap = new ReferenceMap<>();
	
	/**
	 * Cached constant table that turns a token byte into an EncodingKind.
	 */
	private static final EncodingKind[] encodings = EncodingKind.values();
	/**
	 * Readers indexed by the type ID read in readObject; the order of additions defines the IDs,
	 * so index 0 reads qualifier values, and indices 3 and 4 both use the file resource reader.
	 */
	private static final ArrayList<IOFunction<ObjectReader, Object>> typeReaders = new ArrayList<>();
	 
	static {
		typeReaders.add(ResourceTypeReaders::readQualifierValue);
		typeReaders.add(ResourceTypeReaders::readResourceType);
		typeReaders.add(ResourceTypeReaders::readSimpleResourceValue);
		typeReaders.add(ResourceTypeReaders::readFileResourceValue);
		typeReaders.add(ResourceTypeReaders::readFileResourceValue);
		typeReaders.add(ResourceTypeReaders::readDeclareStyleableResourceValue);
		typeReaders.add(ResourceTypeReaders::readStyleResourceValue);
		typeReaders.add(ResourceTypeReaders::readJavaSymbolResourceValue);
		typeReaders.add(ResourceTypeReaders::readTopLevelAttributeResourceValue);
		typeReaders.add(ResourceTypeReaders::readArrayResourceValue);
		typeReaders.add(ResourceTypeReaders::readGeneratedIdResourceValue);
		typeReaders.add(ResourceTypeReaders::readFileSystemFile);
		typeReaders.add(ResourceTypeReaders::readNullFile);
		typeReaders.add(ResourceTypeReaders::readInMemoryFile);		
	}

	private BinaryReader reader;

	public interface IOFunction<T, R>
	{
		R apply (T t) throws IOException;
	}

	private ObjectReader(BinaryReader reader) {
		this.reader = reader;
	}

	public static ObjectReader fromInputStream(InputStream inputStream) throws Exception
	{
		BinaryReader reader = new BinaryReader(inputStream);
		// The second byte is read only if the first matched; a mismatch throws before any reader
		// is built.
		if (reader.readByte() != VersionByte1 || reader.readByte() != VersionByte2)
			throw new Exception("Corrupted data");

		return new ObjectReader(reader);
	}

	public boolean readBoolean() throws IOException
	{
		return reader.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return reader.readByte();
	}

	public char readChar() throws IOException
	{
		// A char is read as two bytes, matching the UTF-16 Char token.
		return (char)reader.readShort();
	}

	public double readDouble() throws IOException
	{
		return reader.readDouble();
	}

	public float readSingle() throws IOException
	{
		return reader.readSingle();
	}

	public int readInt32() throws IOException
	{
		return reader.readInt();
	}

	public long readInt64() throws IOException
	{
		return reader.readLong();
	}

	public short readInt16() throws IOException
	{
		return reader.readShort();
	}

	public String readString() throws IOException
	{
		// Reads its own token before the string: a Null token gives null, and a token that is not
		// a string kind also gives null after the token is consumed.
		return readStringValue();
	}

	public Object[] readObjectCollection() throws IOException
	{
		int count = readCount();
		ArrayList<Object> collection = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			collection.add(readValue());
		}

		return collection.toArray();
	}

	/**
	 * Returns a lazy stream of count elements that are read only as the stream is consumed, so the
	 * caller must consume it before reading anything else from this reader; an element whose read
	 * fails is logged and becomes null.
	 */
	public <TCollection> Stream<TCollection> streamObjectCollection() throws IOException
	{		
		int count = readCount();
		HostProcessConnection.logInfo(String.format("Streaming %d", count));
		return Stream.generate(() -> {
			return this.<TCollection>safeReadValue();
		}).limit(count);
	}

	private int readCount() throws IOException
	{
		int count = reader.readInt();
		// A negative count counts as corrupt data; zero gives an empty result.
		if (count < 0)
			throw new IOException("Corrupted data");
		return count;
	}

	private EncodingKind toEncodingKind(byte encodingValue) throws IOException
	{
		// Rejects bytes outside the constant range, including bytes of 0x80 and above, which Java
		// reads as negative.
		if (encodingValue < 0 || encodingValue >= encodings.length)
			throw new IOException("Corrupted data");
		return encodings[encodingValue];
	}

	private <T> T safeReadValue () {
		try { 
			// The cast is unchecked, so a value of the wrong type fails only where the caller uses
			// it.
			return (T)readValue();
		} catch (IOException e) {
			HostProcessConnection.logError(e);
			return null;
		}
	}

	/**
	 * Reads one token and its payload. Signed and unsigned kinds of the same width are read the
	 * same way and return the signed Java type, so a UInt8 of 200 comes back as -56.
	 */
	public Object readValue() throws IOException
	{
		byte encodingValue = reader.readByte();
		EncodingKind encodingKind = toEncodingKind(encodingValue);

		switch (encodingKind)
		{
			case Null:
				HostProcessConnection.logInfo("Null for Null");
				return null;
			case Boolean_True:
				return true;
			case Boolean_False:
				return false;
			case Int8:
				return reader.readByte();
			case UInt8:
				return reader.readByte();
			case Int16:
				return reader.readShort();
			case UInt16:
				return reader.readShort();
			case UInt32:
			case Int32:
				return reader.readInt();

			// The compact forms hold the value unsigned: a byte of 0xFF gives 255 for both kinds.
			case UInt32_1Byte:
			case Int32_1Byte:
				return toUnsignedInt(reader.readByte());

			case UInt32_2Bytes:
			case Int32_2Bytes:
				return toUnsignedInt(reader.readShort());

			// Small constants carry no payload; the value is the token minus the first token of
			// its group, so Int32_3 (ordinal 22) minus Int32_0 (ordinal 19) gives 3.
			case Int32_0:
			case Int32_1:
			case Int32_2:
			case Int32_3:
			case Int32_4:
			case Int32_5:
			case Int32_6:
			case Int32_7:
			case Int32_8:
			case Int32_9:
			case Int32_10:
				return encodingValue - EncodingKind.Int32_0.tokenValue();

			case UInt32_0:
			case UInt32_1:
			case UInt32_2:
			case UInt32_3:
			case UInt32_4:
			case UInt32_5:
			case UInt32_6:
			case UInt32_7:
			case UInt32_8:
			case UInt32_9:
			case UInt32_10:
				return encodingValue - EncodingKind.UInt32_0.tokenValue();

			case Int64:
			case UInt64:
				return reader.readLong();

			case Float4:
				return reader.readSingle();

			case Float8:
				return reader.readDouble();

			case Decimal:
				// TODO
				return null;

			case Char:
				return (char)reader.readShort();

			// String tokens go through the string table, so literals read here are also available
			// to later string references.
			case StringUtf8:
			case StringUtf16:
			case StringRef_4Bytes:
			case StringRef_1Byte:
			case StringRef_2Bytes:
				return readStringValue(encodingKind);

			// Object references index the object table; the 1-byte and 2-byte forms are read as
			// unsigned, so a byte of 0xFF refers to ID 255.
			case ObjectRef_4Bytes:
				return objectReferenceMap.getValue(reader.readInt());

			case ObjectRef_1Byte:
				return objectReferenceMap.getValue(toUnsignedInt(reader.readByte()));

			case ObjectRef_2Bytes:
				return objectReferenceMap.getValue(toUnsignedInt(reader.readShort()));

			case Object:
				return readObject();

			case DateTime:
				HostProcessConnection.logInfo("TODO datetime");
				// TODO
				return null;
			case Array:
			case Array_0:
			case Array_1:
			case Array_2:
			case Array_3:
				HostProcessConnection.logInfo("TODO array");
				// TODO
				return null;
			default:
				HostProcessConnection.logInfo("TODO tout court");
				// TODO
				return null;
		}

	}

	private String readStringValue() throws IOException
	{
		EncodingKind encodingKind = toEncodingKind(reader.readByte());
		return encodingKind == EncodingKind.Null ? null : readStringValue(encodingKind);
	}

	private String readStringValue(EncodingKind encodingKind) throws IOException
	{
		// The token has already been consumed; literal and reference kinds both resolve against
		// the string table.
		switch (encodingKind)
		{
			case Null:
				return null;
			case StringUtf8:
			case StringUtf16:
				return readStringLiteral(encodingKind);
			case StringRef_4Bytes:
				return stringReferenceMap.getValue(reader.readInt());
			case StringRef_1Byte:
				return stringReferenceMap.getValue(toUnsignedInt(reader.readByte()));
			case StringRef_2Bytes:
				return stringReferenceMap.getValue(toUnsignedInt(reader.readShort()));
			default:
				return null;
		}
	}

	private String readStringLiteral(EncodingKind encodingKind) throws IOException
	{
		// The ID is reserved before the payload is read, so IDs follow the order in which literals
		// start.
		int refId = stringReferenceMap.getNextReferenceID();
		if (encodingKind == EncodingKind.StringUtf8)
		{
			String value = reader.readString();
			stringReferenceMap.setValue(refId, value);
			return value;
		}
		else
		{
			// TODO String literal encoded as utf-16
			return null;
		}
	}

	private Object readObject() throws IOException
	{
		// Reserves the object's ID before the type reader runs, so nested objects read during it
		// get later IDs, and that slot holds null until the reader returns. One byte before the
		// type ID is read and discarded.
		int referenceId = objectReferenceMap.getNextReferenceID();
		reader.readByte();
		int typeId = reader.readInt();
		// A type ID outside the table is treated as corrupt data.
		if (typeId < 0 || typeId >= typeReaders.size())
			throw new IOException("Corrupted data");

		Object value = typeReaders.get(typeId).apply(this);
		objectReferenceMap.setValue(referenceId, value);
		return value;
	}

	/**
	 * Append-only list in which an ID is reserved with a null placeholder and filled in later;
	 * getValue range-checks the ID.
	 */
	private class ReferenceMap<T>
	{

		ArrayList<T> references = new ArrayList<>();

		public int getNextReferenceID()
		{
			references.add(null);
			return references.size() - 1;
		}

		public void setValue(int referenceID, T value)
		{
			references.set(referenceID, value);
		}

		public T getValue(int referenceID) throws IOException
		{
			if (referenceID < 0 || referenceID >= references.size())
				throw new IOException("Corrupted data");
			return references.get(referenceID);
		}
	}

	private int toUnsignedInt(short x)
	{
		// Masks off sign extension, so a short of -1 becomes 65535.
		return x & 0xffff;
	}

	private int toUnsignedInt(byte x)
	{
		return x & 0xff;
	}

	/**
	 * Token values are ordinals, so the order of the constants is part of the wire format:
	 * inserting or reordering entries shifts every later token.
	 */
	enum EncodingKind
	{
		Null,
		Type,
		Object,
		ObjectRef_1Byte,
		ObjectRef_2Bytes,
		ObjectRef_4Bytes,
		StringUtf8,
		StringUtf16,
		StringRef_1Byte,
		StringRef_2Bytes,
		StringRef_4Bytes,
		Boolean_True,
		Boolean_False,
		Char, // Data will be encoded using UTF-16
		Int8,
		Int16,
		Int32,
		Int32_1Byte,
		Int32_2Bytes,
		Int32_0,
		Int32_1,
		Int32_2,
		Int32_3,
		Int32_4,
		Int32_5,
		Int32_6,
		Int32_7,
		Int32_8,
		Int32_9,
		Int32_10,
		Int64,
		UInt8,
		UInt16,
		UInt32,
		UInt32_1Byte,
		UInt32_2Bytes,
		UInt32_0,
		UInt32_1,
		UInt32_2,
		UInt32_3,
		UInt32_4,
		UInt32_5,
		UInt32_6,
		UInt32_7,
		UInt32_8,
		UInt32_9,
		UInt32_10,
		UInt64,
		Float4,
		Float8,
		Decimal,
		DateTime,
		Array,
		Array_0,
		Array_1,
		Array_2,
		Array_3,
		BooleanType,
		StringType,
		;

		/**
		 * Fits in a byte because there are fewer than 128 constants, which keeps tokens
		 * non-negative.
		 */
		public byte tokenValue() {
			return (byte) this.ordinal();
		}
	}
}
