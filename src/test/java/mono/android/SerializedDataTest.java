/*
 * Rules the message and resource readers rest on: where a stream ends, how compact numbers are
 * decoded, how attr values keep later values aligned and how JSON sample data is split.
 */
package mono.android;

import static org.junit.Assert.*;

import com.android.ide.common.rendering.api.AttrResourceValue;
import com.android.ide.common.rendering.api.SampleDataResourceValue;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.resources.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SerializedDataTest
{
	@Test
	public void aTruncatedStreamEndsWithEOF ()
	{
		// The stream holds only two bytes, so readString runs out of input and must throw
		// EOFException rather than return a short string.
		BinaryReader reader = new BinaryReader (new ByteArrayInputStream (new byte[] { 3, 'a' }));
		assertThrows (EOFException.class, reader::readString);
	}

	@Test
	public void compactIntegersAreUnsigned () throws Exception
	{
		// (byte) 200 is -56 as a signed byte, so reading back 200 proves the one-byte form is
		// unsigned. In the two-byte form, 0x00 then 0x90 must give 0x9000, so the later byte is
		// the high one.
		byte[] bytes = { (byte) 0xAA, 0x07, ObjectReader.EncodingKind.Int32_1Byte.tokenValue (), (byte) 200,
			ObjectReader.EncodingKind.UInt32_2Bytes.tokenValue (), 0x00, (byte) 0x90 };
		ObjectReader reader = ObjectReader.fromInputStream (new ByteArrayInputStream (bytes));
		assertEquals (200, reader.readValue ());
		assertEquals (0x9000, reader.readValue ());
	}

	@Test
	public void frameworkAttrValuesAreReadButNotKept () throws Exception
	{
		// The string record follows the attr record. It can be read back as "Cancel" only if every
		// byte of the attr's value pairs was consumed.
		Path file = new ResourceFileWriter ().addAttr ("orientation", "horizontal", "0", "vertical", "1")
			.add (ResourceType.STRING, "cancel", "Cancel").save (Files.createTempFile ("framework", ".res"));
		// Framework mode is a static setting. The finally turns it off again so that no other test
		// inherits it.
		ResourceTypeReaders.setFrameworkMode (true);
		try {
			SerializedResourceRepository repository = new SerializedResourceRepository (false);
			repository.addResources (file.toString ());
			Map<ResourceType, ResourceValueMap> resources = repository.getResourceMap ();
			assertEquals ("Cancel", resources.get (ResourceType.STRING).get ("cancel").getValue ());
			// The attr entry is still present in framework mode, but its value pairs are not kept.
			assertTrue (((AttrResourceValue) resources.get (ResourceType.ATTR).get ("orientation")).getAttributeValues ().isEmpty ());
		} finally {
			ResourceTypeReaders.setFrameworkMode (false);
		}
	}

	@Test
	public void jsonSampleDataGivesAnEntryForEachPath () throws Exception
	{
		Path file = Files.writeString (Files.createTempDirectory ("sample").resolve ("people.json"),
			"{\"people\": [{\"name\": \"Ana\"}, {\"name\": \"Rui\"}]}");
		SampleDataResourceRepository repository = new SampleDataResourceRepository ();
		repository.addSampleDataFromFile ("tools", file.toString ());
		SampleDataResourceValue names = (SampleDataResourceValue) repository.getResourceMap ().get (ResourceType.SAMPLE_DATA)
			.get ("people.json/people/name");
		assertEquals (List.of ("Ana", "Rui"), names.getValueAsLines ());
	}
}
