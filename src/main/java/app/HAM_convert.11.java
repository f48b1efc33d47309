package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class HAM_convert implements Runnable
{
	JFrame frame;
	JTextField outputField;

	private int blockSize;
	private String inputPath;

	// RMS auf 64 Farbabstufungen (naive Implementierung)
	private void convertRms(Boolean oversize)
	{
		BufferedImage source = sourceImage;
		BufferedImage working = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		working.createGraphics().drawImage(source, 0, 0, null);

		if (oversize)
		{
			// The working image is replaced by expandImage's result at triple the source height.
			working = expandImage(working, source.getWidth(null), source.getHeight(null) * 3);
		}

		for (int j = 0; j < working.getWidth(); j++)
		{
			for (int i = 0; i < working.getHeight(); i += 3)
			{
				int color1 = working.getRGB(j, i);
				int color2;
				// At the bottom edge a missing pixel repeats the one above it, and the writes
				// below skip rows past the image.
				if (i + 1 < working.getHeight())
					color2 = working.getRGB(j, i + 1);
				else
					color2 = color1;
				int color3;
				if (i + 2 < working.getHeight())
					color3 = working.getRGB(j, i + 2);
				else
					color3 = color2;
				Color c1 = new Color(color1);
				Color c2 = new Color(color2);
				Color c3 = new Color(color3);
				int r = (int)Math.sqrt(((c1.getRed() * c1.getRed()) + (c2.getRed() * c2.getRed()) + (c3.getRed() * c3.getRed())) / 3.0d);
				int g = (int)Math.sqrt(((c1.getGreen() * c1.getGreen()) + (c2.getGreen() * c2.getGreen()) + (c3.getGreen() * c3.getGreen())) / 3.0d);
				int b = (int)Math.sqrt(((c1.getBlue() * c1.getBlue()) + (c2.getBlue() * c2.getBlue()) + (c3.getBlue() * c3.getBlue())) / 3.0d);
				int r2 = nearestSpacedLevel(r, 64);
				int g2 = nearestSpacedLevel(g, 64);
				int b2 = nearestSpacedLevel(b, 64);
				// The row offset (channel + column) % 3 rotates which row gets red, green and blue
				// from column to column, so each channel forms a diagonal pattern.
				if (i + (0 + j) % 3 < working.getHeight())
					working.setRGB(j, i + (0 + j) % 3, new Color(r2, 0, 0).getRGB());

				if (i + (1 + j) % 3 < working.getHeight())
					working.setRGB(j, i + (1 + j) % 3, new Color(0, g2, 0).getRGB());

				if (i + (2 + j) % 3 < working.getHeight())
					working.setRGB(j, i + (2 + j) % 3, new Color(0, 0, b2).getRGB());

			}

		}

		final int lastdot = inputPath.lastIndexOf(".");
		final String outname = inputPath.substring(0, lastdot) + "_output.png";
		File outputFile = new File(outname);
		try
		{
			ImageIO.write(working, "png", outputFile);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}

		if (frame.isVisible())
			System.out.println("File '" + outname + "' written.");
		// Batch runs skip the completion dialog.
		if (!batchMode2)
			JOptionPane.showMessageDialog(this.frame, "Conversion completed");
	}

	/**
	 * Each pixel keeps only one channel of its own value, quantized to 64 levels, chosen by the
	 * same column-rotated pattern over groups of three rows.
	 */
	private void convertAverage()
	{
		BufferedImage working = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D wg = working.createGraphics();
		wg.drawImage(sourceImage, 0, 0, null);

		for (int x = 0; x < working.getWidth(); x++)
		{
			for (int y = 0; y < working.getHeight(); y += 3)
			{
				int color1 = working.getRGB(x, y);
				int color2;
				if (y + 1 < working.getHeight())
					color2 = working.getRGB(x, y + 1);
				else
					color2 = color1;
				int color3;
				if (y + 2 < working.getHeight())
					color3 = working.getRGB(x, y + 2);
				else
					color3 = color2;
				Color c1 = new Color(color1);
				Color c2 = new Color(color2);
				Color c3 = new Color(color3);
				int r = (c1.getRed() + c2.getRed() + c3.getRed()) / 3;
				int g = (c1.getGreen() + c2.getGreen() + c3.getGreen()) / 3;
				int b = (c1.getBlue() + c2.getBlue() + c3.getBlue()) / 3;
				int r2 = nearestSpacedLevel(r, 64);
				int g2 = nearestSpacedLevel(g, 64);
				int b2 = nearestSpacedLevel(b, 64);

				if (y + (0 + x) % 3 < working.getHeight())
				{
					// Every row in the group is written once, so each pixel is read before it is
					// overwritten.
					int help = nearestSpacedLevel(new Color(working.getRGB(x, y + (0 + x) % 3)).getRed(), 64);
					working.setRGB(x, y + (0 + x) % 3, new Color(help, 0, 0).getRGB());
				}

				if (y + (1 + x) % 3 < working.getHeight())
				{
					int help = nearestSpacedLevel(new Color(working.getRGB(x, y + (1 + x) % 3)).getGreen(), 64);
					working.setRGB(x, y + (1 + x) % 3, new Color(0, help, 0).getRGB());
				}

				if (y + (2 + x) % 3 < working.getHeight())
				{
					int help = nearestSpacedLevel(new Color(working.getRGB(x, y + (2 + x) % 3)).getBlue(), 64);
					working.setRGB(x, y + (2 + x) % 3, new Color(0, 0, help).getRGB());
				}

			}

		}

		final int lastdot = inputPath.lastIndexOf(".");
		final String outname = inputPath.substring(0, lastdot) + "_output.png";
		File outputFile = new File(outname);
		try
		{
			ImageIO.write(working, "png", outputFile);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}

		if (frame.isVisible())
			System.out.println("File '" + outname + "' written.");
		if (!batchMode2)
		JOptionPane.showMessageDialog(this.frame, "Conversion completed");
	}

	/**
	 * Here the groups are three pixels wide and the channel order rotates with the row.
	 */
	private void convertAverageColumns(Boolean oversize)
	{
		final BufferedImage source = sourceImage;
		BufferedImage working = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D wg = working.createGraphics();
		wg.drawImage(source, 0, 0, null);

		if (oversize)
		{
			// The working image is replaced by expandImage's result at triple the source width.
			working = expandImage(working, source.getWidth(null) * 3, source.getHeight(null));
		}

		for (int y = 0; y < working.getHeight(); y++)
		{
			for (int x = 0; x < working.getWidth(); x += 3)
			{
				int color1 = working.getRGB(x, y);
				int color2;
				if (x + 1 < working.getWidth())
					color2 = working.getRGB(x + 1, y);
				else
					color2 = color1;
				int color3;
				if (x + 2 < working.getWidth())
					color3 = working.getRGB(x + 2, y);
				else
					color3 = color2;
				Color c1 = new Color(color1);
				Color c2 = new Color(color2);
				Color c3 = new Color(color3);
				int r = (c1.getRed() + c2.getRed() + c3.getRed()) / 3;
				int g = (c1.getGreen() + c2.getGreen() + c3.getGreen()) / 3;
				int b = (c1.getBlue() + c2.getBlue() + c3.getBlue()) / 3;
				int r2 = nearestSpacedLevel(r, 64);
				int g2 = nearestSpacedLevel(g, 64);
				int b2 = nearestSpacedLevel(b, 64);
				if (x + (0 + y) % 3 < working.getWidth())
					working.setRGB(x + (0 + y) % 3, y, new Color(r2, 0, 0).getRGB());

				if (x + (1 + y) % 3 < working.getWidth())
					working.setRGB(x + (1 + y) % 3, y, new Color(0, g2, 0).getRGB());

				if (x + (2 + y) % 3 < working.getWidth())
					working.setRGB(x + (2 + y) % 3, y, new Color(0, 0, b2).getRGB());

			}

		}

		final int lastdot = inputPath.lastIndexOf(".");
		final String outname = inputPath.substring(0, lastdot) + "_output.png";
		File outputFile = new File(outname);
		try
		{
			ImageIO.write(working, "png", outputFile);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}

		if (frame.isVisible())
			System.out.println("File '" + outname + "' written.");
		if (!batchMode2)
		JOptionPane.showMessageDialog(this.frame, "Conversion completed");
	}

	int modeCode;
	JCheckBox bruteForceCheck;
	JCheckBox checksDitherCheck;

	private void convertToScreen()
	{
		BufferedImage source = sourceImage;
		// Width is cut down to a multiple of 4 so every group of four is complete. The
		// outputbinary writes at j+1..j+3 depend on this, for example 258 becomes 256.
		BufferedImage working = new BufferedImage(source.getWidth(null) - source.getWidth(null) % 4, source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D wg = working.createGraphics();
		wg.drawImage(source, 0, 0, null);

		Boolean nhm = modeCode == 40;
		Boolean bruteforce = bruteForceCheck.isSelected();
		Boolean checkersdither = checksDitherCheck.isSelected();
		// Checkerboard dither only applies in the NHM mode.
		if (!nhm)
			checkersdither = false;

		byte[][] outputbinary;
		// The buffer is at least 256x212, so a smaller image is padded with zero bytes. The binary
		// file then always holds 256*212 = 54272 pixel bytes.
		if (working.getWidth() > 256 || working.getHeight() > 212)
			outputbinary = new byte[working.getWidth()][working.getHeight()];
		else
			outputbinary = new byte[Math.max(working.getWidth(), 256)][Math.max(working.getHeight(), 212)];

		final int shadetbl[] =
		{
			0, 11, 21, 31, 40, 49, 57, 66, 74, 83, 91, 99, 108, 116, 124, 132, 140, 148, 156, 163, 171, 179, 187, 194, 202, 210, 217, 225, 232, 240, 248, 255
		};
		int sshadetbl[] = shadetbl;
		int indizes[] = new int[4];

		for (int i = 0; i < working.getHeight(); i++)
		{
			progressLabel.setText(i * 100 / (working.getHeight()) + "%");
			frame.setTitle(i * 100 / (working.getHeight()) + "%");

			for (int j = 0; j < working.getWidth(); j += 4)
			{
				int color1 = working.getRGB(j, i);
				int color2;
				if (j + 1 < working.getWidth())
					color2 = working.getRGB(j + 1, i);
				else
					color2 = color1;
				int color3;
				if (j + 2 < working.getWidth())
					color3 = working.getRGB(j + 2, i);
				else
					color3 = color2;
				int color4;
				if (j + 3 < working.getWidth())
					color4 = working.getRGB(j + 3, i);
				else
					color4 = color3;
				Color c[] =
				{
					new Color(color1), new Color(color2), new Color(color3), new Color(color4)
				};

				int rn, gn;
				int err[] =
				{
					0, 0, 0, 0
				};
				int gerr[] =
				{
					0, 0, 0, 0
				};
				for (int k = 0; k < 4; k++)
				{
					// Indices are clamped to 0..31, or to 0..30 in NHM.
					indizes[k] = (int)(nearestLevel32(c[k].getBlue()) / 2.0 + nearestLevel32(c[k].getRed()) / 4.0 + nearestLevel32(c[k].getGreen()) / 8.0);
					if (indizes[k] < 0)
						indizes[k] = 0;
					if (indizes[k] > 31 && !nhm)
						indizes[k] = 31;
					if (indizes[k] > 30 && nhm)
						indizes[k] = 30;
					err[k] = nearestLevel32(c[k].getRed()) - indizes[k];
					gerr[k] = nearestLevel32(c[k].getGreen()) - indizes[k];
				}
				// The offsets are averaged over the four pixels because one rn/gn pair is shared
				// by the whole group. Integer division truncates toward zero.
				rn = (err[0] + err[1] + err[2] + err[3]) / 4;
				gn = (gerr[0] + gerr[1] + gerr[2] + gerr[3]) / 4;

				int cx0 = 0, cy0 = 0, cz0 = 0;
				int c0[] = new int[4], c1[] = new int[4], c2[] = new int[4];
				double bruteforcearray[][] = new double[64][64];
				double blockcostvector[] = new double[32];

				// brute force shade search: try all r,g offsets to find the smallest summed color distance of the 4 pixels
				if (bruteforce)
				{
					// All 64x64 offset pairs are tried, which is up to 64*64*4*32 = 524288
					// colorDistance calls per group of four.
					for (int chromoffset = -32; chromoffset <= 31; chromoffset++)
					{
						for (int chromoffset2 = -32; chromoffset2 <= 31; chromoffset2++)
						{
							double bestcolordistance = -1.0;
							int bestr = -1, bestg = -1, bestb = -1;
							for (int k = 0; k < 4; k++)
							{
								int r = c[k].getRed();
								int g = c[k].getGreen();
								int b = c[k].getBlue();

								// A pixel equal to the previous one in the group reuses the last
								// best distance. Only consecutive repeats are cached.
								if (bestr != r || bestg != g || bestb != b)
								{
									bestr = r;
									bestg = g;
									bestb = b;

									double costvector2[] = new double[32];
									// NHM without checker dither tries only even shades 0..30, NHM
									// with it tries 0..30, and the other mode tries 0..31. The
									// minimum search below must step the same way, because skipped
									// entries stay 0.0 and would win.
									for (int i2 = 0; i2 < (nhm ? 31 : 32); i2 += nhm ? (checkersdither ? 1 : 2) : 1)
									{
										int cx2;
										int cy2;
										int cz2;
										cx2 = i2 + chromoffset;
										cy2 = i2 + chromoffset2;
										// The blue level is derived from the shade and both
										// offsets. With shade 16, rn 4 and gn -4 this gives 20 - 2
										// + 1 = 19, red 20 and green 12. Each level is clamped to
										// 0..31 before indexing the 32-entry table.
										cz2 = (int)(i2 * 1.25 - chromoffset * 0.50 - chromoffset2 * 0.25);
										if (cx2 < 0)
											cx2 = 0;
										else if (cx2 > 31)
											cx2 = 31;
										if (cy2 < 0)
											cy2 = 0;
										else if (cy2 > 31)
											cy2 = 31;
										if (cz2 < 0)
											cz2 = 0;
										else if (cz2 > 31)
											cz2 = 31;
										costvector2[i2] = colorDistance(r, g, b, sshadetbl[cx2], sshadetbl[cy2], sshadetbl[cz2]);
									}
									int bestshadei = 0;
									for (int i2 = 0; i2 < (nhm ? 31 : 32); i2 += nhm ? (checkersdither ? 1 : 2) : 1)
									{
										if (costvector2[i2] < costvector2[bestshadei])
										{
											bestshadei = i2;
										}
									}
									// These indices are only scratch values; the shade search
									// below recomputes them for the chosen offsets.
									indizes[k] = bestshadei;
									bruteforcearray[chromoffset + 32][chromoffset2 + 32] += costvector2[bestshadei];
									bestcolordistance = costvector2[bestshadei];
								}
								else
								{
									bruteforcearray[chromoffset + 32][chromoffset2 + 32] += bestcolordistance;
								}

							}
						}
					}
					int sbx2 = 0, sby2 = 0;
					for (int sbx = 0; sbx < 64; sbx++)
					{
						for (int sby = 0; sby < 64; sby++)
						{
							// Strict less-than keeps the first minimum found, so ties go to the
							// lowest rn, then the lowest gn.
							if (bruteforcearray[sbx][sby] < bruteforcearray[sbx2][sby2])
							{
								sbx2 = sbx;
								sby2 = sby;
							}
						}
					}
					rn = sbx2 - 32;
					gn = sby2 - 32;
				}

				// checkerboard dither when using NHM
				if (nhm && checkersdither)
				{
					for (int k = 0; k < 4; k++)
					{
						double costvector[] = new double[31];
						double lab0[] = new double[3];
						toLab(c[k].getRed(), c[k].getGreen(), c[k].getBlue(), lab0);
						for (int i2 = 0; i2 < 31; i2++)
						{
							cx0 = i2 + rn;
							cy0 = i2 + gn;
							cz0 = (int)(i2 * 1.25 - rn * 0.50 - gn * 0.25);
							if (cx0 < 0)
								cx0 = 0;
							else if (cx0 > 31)
								cx0 = 31;
							if (cy0 < 0)
								cy0 = 0;
							else if (cy0 > 31)
								cy0 = 31;
							if (cz0 < 0)
								cz0 = 0;
							else if (cz0 > 31)
								cz0 = 31;
							costvector[i2] = scaledLabDistance(lab0, sshadetbl[cx0], sshadetbl[cy0], sshadetbl[cz0]);
						}
						int ki = 0, ki2 = 0, ki3 = 0;
						for (int i2 = 0; i2 < 31; i2++)
						{
							if (costvector[i2] < costvector[ki])
								ki = i2;
						}
						// an odd shade is split into its two even neighbours, picked by checkerboard position
						if ((ki % 2) == 0)
						{
							ki2 = ki;
							ki3 = ki;
						}
						else
						{
							ki2 = ki - 1;
							ki3 = ki + 1;
						}
						// The x position is clamped to the last column, and its parity XOR the row
						// parity picks the lower or upper even neighbour. An odd ki is at most 29
						// here, so ki + 1 stays within 0..30.
						ki = k + j < working.getWidth() ? k + j : working.getWidth() - 1;
						ki = ki ^ i;
						indizes[k] = (ki & 1) == 1 ? ki2 : ki3;

						int cx3 = indizes[k] + rn;
						int cy3 = indizes[k] + gn;
						int cz3 = (int)(indizes[k] * 1.25 - rn * 0.50 - gn * 0.25);
						if (cx3 < 0)
							cx3 = 0;
						else if (cx3 > 31)
							cx3 = 31;
						if (cy3 < 0)
							cy3 = 0;
						else if (cy3 > 31)
							cy3 = 31;
						if (cz3 < 0)
							cz3 = 0;
						else if (cz3 > 31)
							cz3 = 31;
						c0[k] = sshadetbl[cx3];
						c1[k] = sshadetbl[cy3];
						c2[k] = sshadetbl[cz3];
					}
				}
				else // checkerboard dither off
				{
					for (int k = 0; k < 4; k++)
					{
						double costvector[] = new double[32];
						double lab0[] = new double[3];
						toLab(c[k].getRed(), c[k].getGreen(), c[k].getBlue(), lab0);
						// NHM uses only even shades here; the odd entries stay 0.0 and are skipped
						// by the minimum loop, which steps the same way.
						for (int i2 = 0; i2 < 32; i2 += nhm ? 2 : 1)
						{
							cx0 = i2 + rn;
							cy0 = i2 + gn;
							cz0 = (int)(i2 * 1.25 - rn * 0.50 - gn * 0.25);
							if (cx0 < 0)
								cx0 = 0;
							else if (cx0 > 31)
								cx0 = 31;
							if (cy0 < 0)
								cy0 = 0;
							else if (cy0 > 31)
								cy0 = 31;
							if (cz0 < 0)
								cz0 = 0;
							else if (cz0 > 31)
								cz0 = 31;
							costvector[i2] = scaledLabDistance(lab0, sshadetbl[cx0], sshadetbl[cy0], sshadetbl[cz0]);
						}
						int ki = 0;
						for (int i2 = 0; i2 < 32; i2 += nhm ? 2 : 1)
							if (costvector[i2] < costvector[ki])
								ki = i2;
						indizes[k] = ki;

						int cx3 = indizes[k] + rn;
						int cy3 = indizes[k] + gn;
						int cz3 = (int)(indizes[k] * 1.25 - rn * 0.50 - gn * 0.25);
						if (cx3 < 0)
							cx3 = 0;
						else if (cx3 > 31)
							cx3 = 31;
						if (cy3 < 0)
							cy3 = 0;
						else if (cy3 > 31)
							cy3 = 31;
						if (cz3 < 0)
							cz3 = 0;
						else if (cz3 > 31)
							cz3 = 31;
						c0[k] = sshadetbl[cx3];
						c1[k] = sshadetbl[cy3];
						c2[k] = sshadetbl[cz3];
					}
				}

				for (int k = 0; k < 4; k++)
				{
					if (j + k < working.getWidth())
					{
						working.setRGB(j + k, i, new Color(c0[k], c1[k], c2[k]).getRGB());
					}
				}
				// each pixel byte: 5 bit shade index, 3 bits of the shared chroma offsets
				outputbinary[j][i] = (byte)(((indizes[0] & 0x1f) << 3) | (gn & 0x07));
				outputbinary[j + 1][i] = (byte)(((indizes[1] & 0x1f) << 3) | ((gn >> 3) & 0x07));
				outputbinary[j + 2][i] = (byte)(((indizes[2] & 0x1f) << 3) | (rn & 0x07));
				outputbinary[j + 3][i] = (byte)(((indizes[3] & 0x1f) << 3) | ((rn >> 3) & 0x07));

			}

		}

		// inputPath must contain a dot; lastIndexOf returns -1 otherwise, and substring then
		// throws.
		final int lastdot = inputPath.lastIndexOf(".");
		final String outname = inputPath.substring(0, lastdot) + "_output.png";
		File outputFile = new File(outname);
		try
		{
			ImageIO.write(working, "png", outputFile);
		}
		catch (final IOException e)
		{
			// A failed PNG write is only printed, and the binary file is still attempted.
			e.printStackTrace();
		}

		if (frame.isVisible())
			System.out.println("File '" + outname + "' written.");

		// The binary file is written only for images up to 256x212, matching the fixed buffer
		// size.
		if (working.getWidth() <= 256 && working.getHeight() <= 212)
		{
			String sclname = inputPath.substring(0, lastdot);
			if (nhm)
				sclname += "_output.sca";
			else
				sclname += "_output.scc";

			try
			{
				OutputStream out = null;
				try
				{
					out = new BufferedOutputStream(new FileOutputStream(sclname));
					// binary file header: id, start, end and execution address
					byte[] NHMheader =
					{
						(byte)0xfe, (byte)0, (byte)0, (byte)0x9f, (byte)0xfa, (byte)0, (byte)0
					};
					byte[] HAMheader =
					{
						(byte)0xfe, (byte)0, (byte)0, (byte)0, (byte)0xd4, (byte)0, (byte)0
					};
					// zero filler after the image data, with palette data in the last 32 bytes
					byte[] CMlookup = new byte[9888];
					CMlookup[9856] = 0x61;
					CMlookup[9857] = 0x06;
					CMlookup[9858] = 0x63;
					CMlookup[9859] = 0x05;
					CMlookup[9860] = 0x42;
					CMlookup[9861] = 0x03;
					CMlookup[9864] = 0x20;
					CMlookup[9865] = 0x01;
					CMlookup[9866] = 0x11;
					CMlookup[9867] = 0x01;
					CMlookup[9868] = 0x32;
					CMlookup[9869] = 0x03;
					CMlookup[9870] = 0x31;
					CMlookup[9871] = 0x02;
					CMlookup[9872] = 0x40;
					CMlookup[9873] = 0x01;
					CMlookup[9874] = 0x52;
					CMlookup[9875] = 0x04;
					CMlookup[9876] = 0x43;
					CMlookup[9877] = 0x04;
					CMlookup[9878] = 0x54;
					CMlookup[9879] = 0x05;
					CMlookup[9880] = 0x60;
					CMlookup[9881] = 0x02;
					CMlookup[9882] = 0x65;
					CMlookup[9883] = 0x06;
					CMlookup[9884] = 0x70;
					CMlookup[9885] = 0x03;
					CMlookup[9886] = 0x76;
					CMlookup[9887] = 0x07;

					out.write(nhm ? NHMheader : HAMheader);
					// Bytes are written row by row, left to right, and include the zero padding.
					for (int r = 0 ; r < outputbinary[0].length; r++)
					  for (int k = 0 ; k < outputbinary.length; k++)
							out.write(outputbinary[k][r]);

					if (nhm)
						out.write(CMlookup);
				}
				finally
				{
					// The stream is closed even when a write throws.
					if (out != null)
						out.close();

				}
			}
			catch (FileNotFoundException ex)
			{
				System.out.println("File not found.");
			}
			catch (IOException ex)
			{
				System.out.println(ex);
			}
		}

		if (!batchMode2)
			JOptionPane.showMessageDialog(this.frame, "Conversion completed");

	}

	private BufferedImage sourceImage;
	boolean busy2;
	boolean dithered;
	boolean ditheringEnabled;
	boolean batchMode2 = false;
	JLabel progressLabel;
}
