/*
 * Test helper: writes simple resource values in the serialized form that ObjectReader reads.
 */
package mono.android;

import com.android.resources.ResourceType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

class ResourceFileWriter
{
	/**
	 * Records are collected here and counted in count, because save must write the count before
	 * the records.
	 */
	final ByteArrayOutputStream values = new ByteArrayOutputStream ();
	final BinaryMessage encoder = new BinaryMessage ("encoder");
	int count;

	ResourceFileWriter add (ResourceType type, String name, String value) throws IOException
	{
		// A record is an object header with type id 2 and a nested header with type id 1. Then
		// come the resource type's ordinal as one byte, the name, a Null token and the value
		// string.
		writeObjectHeader (2);
		writeObjectHeader (1);
		values.write (type.ordinal ());
		writeString (name);
		values.write (ObjectReader.EncodingKind.Null.tokenValue ());
		writeString (value);
		count++;
		return this;
	}

	ResourceFileWriter addAttr (String name, String... valuePairs) throws IOException
	{
		// An attr record uses type id 8. Its pair count goes in one byte: four strings give 4 / 2
		// = 2. A zero byte follows, then every name and value string in order. write keeps only
		// the low 8 bits.
		writeObjectHeader (8);
		writeObjectHeader (1);
		values.write (ResourceType.ATTR.ordinal ());
		writeString (name);
		values.write (ObjectReader.EncodingKind.Null.tokenValue ());
		values.write (valuePairs.length / 2);
		values.write (0);
		for (String value : valuePairs)
			writeString (value);
		count++;
		return this;
	}

	void writeObjectHeader (int typeId) throws IOException
	{
		// Each header is the Object token, a zero byte, then the type id written by
		// BinaryMessage.writeInt.
		values.write (ObjectReader.EncodingKind.Object.tokenValue ());
		values.write (0);
		encoder.writeInt (values, typeId);
	}

	void writeString (String value) throws IOException
	{
		values.write (ObjectReader.EncodingKind.StringUtf8.tokenValue ());
		encoder.writeString (values, value);
	}

	Path save (Path file) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		// The same two leading bytes open the stream in
		// SerializedDataTest.compactIntegersAreUnsigned. After them come the record count and
		// every record.
		out.write (0xAA);
		out.write (0x07);
		encoder.writeInt (out, count);
		values.writeTo (out);
		return Files.write (file, out.toByteArray ());
	}
}
