/*
 * Checks IffWriter at two levels. A FORM ILBM assembled from BMHD, CAMG, CMAP and BODY chunks is
 * read back with a ByteBuffer: chunk ids, big-endian lengths, data and the zero pad after odd
 * lengths, in order. ByteRun1 packing is checked by unpacking with an independent decoder kept
 * here, for single rows and a whole BODY. The unbox helper turns the writer's Byte[] results into
 * byte[] for array comparisons.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IffWriterTest {

	private final IffWriter iff = new IffWriter();

	@Test
	void formIlbmOfBmhdCamgCmapBodyReadsBackChunkByChunk(@TempDir Path dir) throws Exception {
		// A 16x8 picture with 2 planes, held as the program holds it: indexMap[x][y].
		int[][] pixels = new int[16][8];
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 8; y++)
				pixels[x][y] = (x + y) % 3;
		// The 20-byte BMHD layout: width 16 and height 8 as big-endian words, origin 0,0, 2
		// planes, no masking, compression 1 (ByteRun1, matching the packed body), transparent
		// colour 0, aspect 10:11 and a 16x8 page.
		Byte[] bmhd = {0, 16, 0, 8, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 10, 11, 0, 16, 0, 8};
		Byte[] camg = {0, 0, 0, 0};
		// Three colours: 9 bytes, so the CMAP chunk needs one pad byte.
		Byte[] cmap = iff.joinArrays(new byte[] {0, 0, 0}, new byte[] {(byte) 255, 0, 0}, new byte[] {0, 0, (byte) 255});
		Byte[] body = iff.encodePlanes(pixels, 2, true);

		String[] ids = {"BMHD", "CAMG", "CMAP", "BODY"};
		Byte[][] datas = {bmhd, camg, cmap, body};
		byte[][] chunks = new byte[4][];
		for (int i = 0; i < 4; i++)
			chunks[i] = iff.buildChunk(ids[i], datas[i].length, datas[i]);
		Byte[] ilbm = iff.buildIlbmForm(chunks[0], chunks[1], chunks[2], chunks[3]);
		Path file = dir.resolve("pic.iff");
		// The outer FORM chunk wraps the "ILBM" type and the four inner chunks.
		iff.writeFile(iff.buildChunk("FORM", ilbm.length, ilbm), file.toString());

		byte[] bytes = Files.readAllBytes(file);
		ByteBuffer in = ByteBuffer.wrap(bytes);
		assertEquals("FORM", id(in));
		// A FORM length counts everything after its own 8-byte id and length.
		assertEquals(bytes.length - 8, in.getInt());
		assertEquals("ILBM", id(in));
		for (int i = 0; i < 4; i++) {
			assertEquals(ids[i], id(in));
			int length = in.getInt();
			assertEquals(datas[i].length, length, ids[i]);
			byte[] data = new byte[length];
			in.get(data);
			assertArrayEquals(unbox(datas[i]), data, ids[i]);
			// IFF pads a chunk of odd length to an even one with a zero byte; here only the 9-byte
			// CMAP needs it.
			if (length % 2 == 1)
				assertEquals(0, in.get(), ids[i] + " pad byte");
		}
		assertEquals(9, datas[2].length);
		// Nothing may follow the last chunk.
		assertEquals(bytes.length, in.position());
	}

	@Test
	void byteRun1PackedRowsUnpackToTheirInput() {
		// A fixed seed keeps every run's data, and so any failure, reproducible.
		Random random = new Random(7);
		byte[] mixed = new byte[400];
		for (int i = 0; i < mixed.length; i++)
			mixed[i] = (byte) (random.nextInt(4) == 0 ? random.nextInt(256) : random.nextInt(3));
		byte[] noise = new byte[300];
		random.nextBytes(noise);
		byte[] same = new byte[300];
		Arrays.fill(same, (byte) 0x55);
		byte[][] rows = {{9}, {1, 1}, {1, 2}, {4, 4, 4}, {1, 2, 2, 2}, {3, 3, 3, 3, 3, 7, 8}, {5, 6, 7, 7}, same, noise, mixed};
		for (byte[] row : rows) {
			// Twice the row plus 2 leaves room even if the packer expanded the row.
			byte[] packed = new byte[2 * row.length + 2];
			int n = iff.compressRle(row, row.length, packed);
			assertArrayEquals(row, unpackByteRun1(packed, n, row.length), Arrays.toString(row));
			// Literal runs hold at most 128 bytes with one header byte each: 300 noise bytes may
			// take at most 300 + 3 = 303.
			assertTrue(n <= row.length + (row.length + 127) / 128, "packed no longer than literal runs");
		}
		// A run repeats at most 128 bytes in 2 packed bytes, so 300 equal bytes fit in 3 runs, 6
		// bytes.
		assertTrue(iff.compressRle(same, same.length, new byte[same.length * 2]) <= 6, "a long run packs small");

		// A whole compressed BODY unpacks to the raw planes (any even pad byte left over).
		int[][] pixels = new int[32][24];
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 24; y++)
				pixels[x][y] = y < 12 ? 5 : random.nextInt(16);
		byte[] raw = unbox(iff.encodePlanes(pixels, 4, false));
		byte[] packed = unbox(iff.encodePlanes(pixels, 4, true));
		assertEquals(0, packed.length % 2);
		assertTrue(packed.length < raw.length);
		// The decoder stops at the raw length, so a trailing pad byte is ignored.
		assertArrayEquals(raw, unpackByteRun1(packed, packed.length, raw.length));
	}

	/** ByteRun1: n 0..127 copies n+1 bytes, -1..-127 repeats the next byte 1-n times, -128 is nothing. */
	private static byte[] unpackByteRun1(byte[] packed, int packedLength, int wanted) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		// Stopping at the wanted length skips any pad byte left after the last row.
		while (i < packedLength && out.size() < wanted) {
			int n = packed[i++];
			if (n >= 0) {
				out.write(packed, i, n + 1);
				i += n + 1;
			} else if (n != -128) {
				// For n = -3 the next byte is written 1 - (-3) = 4 times.
				for (int k = 0; k < 1 - n; k++)
					out.write(packed[i]);
				i++;
			}
		}
		return out.toByteArray();
	}

	/**
	 * Reads the next 4 bytes of a chunk header as its ASCII id.
	 */
	private static String id(ByteBuffer in) {
		byte[] id = new byte[4];
		in.get(id);
		return new String(id, StandardCharsets.US_ASCII);
	}

	private static byte[] unbox(Byte[] boxed) {
		byte[] out = new byte[boxed.length];
		for (int i = 0; i < boxed.length; i++)
			out[i] = boxed[i];
		return out;
	}
}
