package com.torvebex.ecgformats;

import com.torvebex.log.AppLogger;
import com.torvebex.osc.ECGCompressor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads samples from a Ixratec 1 file. Only compressed files (block size > 0) yield vectors. The
 * RandomAccessFile is opened in the constructor and must be released with close().
 */
class BeeFile1Reader implements BeeFileReader {

	private enum State {
		OPENED, CLOSED
	}

	public final static int DEFAULT_CHANNELS_NUM = 3;

	private final File file;
	private final Ixratec1Format format;
	private final Ixratec1Format.Checksum checksum;

	private final int[] timeIndexTable;
	private final boolean compressed;
	private final Ixratec1Format.BlockHeader blockHeader;
	private final byte[] blockBuf;

	private final ECGCompressor compressor;

	private int[] uncompressedBlock;

	private int sampleIndex;
	private int indexedSamplesNum;

	private RandomAccessFile ra;
	private State state = State.CLOSED;
	private final Ixratec1Format.Header header;

	/**
	 * Creates new BeeFile1Reader instance for file
	 * 
	 * @param file
	 *            IxraTec file
	 * @throws IOException
	 *             on error
	 * @throws IllegalAccessException
	 */
	BeeFile1Reader(File file) throws IOException, IllegalAccessException {

		this.file = file;

		open();

		format = new Ixratec1Format();

		header = format.readHeader(file);

		checksum = format.verifyChecksum(file);

		if (!checksum.isCrcOk()) {
			throw new AssertionError();
		}

		// This branch is reached only when the assertion above is removed, because a failed CRC
		// has already thrown.
		if (!checksum.isCrcOk()) {
			if (!checksum.isEcgData()) {
				throw new IllegalStateException("Wrong ecg data checksum");
			} else if (!checksum.isTimeIndexTable()) {
				AppLogger.d("Time index table CRC is wrong, no indexing will be used");
			}
		}

		// A nonzero block size marks the data as compressed in fixed-size blocks. Uncompressed
		// files get an empty index and no decoder.
		compressed = header.getEcgDataBlockSize() > 0;

		if (compressed) {
			timeIndexTable = format.readTimeIndexTable(file);
			blockBuf = new byte[header.getEcgDataBlockSize()];
			compressor = new ECGCompressor();
			blockHeader = new Ixratec1Format.BlockHeader();
		} else {
			timeIndexTable = new int[0];
			compressor = null;
			blockBuf = null;
			blockHeader = null;
		}
	}

	/**
	 * Binary search over the time index for the last block starting at or before sampleNum. An
	 * entry of 0 after position 0 marks an unused slot and sends the search to the lower half.
	 */
	private int recFindIndexBlock(int sampleNum, int imin, int imax) {

		int i = (imin + imax) / 2;

		// In Table time index counts from 0 position
		// i is block number. So sampleNum must be bigger
		if ((i == 0 || timeIndexTable[i] != 0) && sampleNum >= timeIndexTable[i]) {

			if (sampleNum > timeIndexTable[i] && i < imax
					&& sampleNum > timeIndexTable[i + 1]) {
				return recFindIndexBlock(sampleNum, i + 1, imax);
			}
			return i;

		} else {
			return recFindIndexBlock(sampleNum, imin, i - 1);
		}
	}

	private int findIndexBlock(int sampleNum) {
		if (checksum.isTimeIndexTable()) {
			if (sampleNum < timeIndexTable[0]) {
				return 0;
			} else {

				int blocksNum = 0;

				if (compressed) {
					blocksNum = header.getEcgDataSize()
							/ header.getEcgDataBlockSize();
				}

				// When there are more blocks than index entries, each entry covers several blocks.
				// Example: 400 blocks with 100 entries gives a multiplier of 4, so entry 5 maps to
				// block 20.
				int multiplier = 1;

				if (blocksNum > timeIndexTable.length) {
					multiplier = blocksNum / timeIndexTable.length;
				}

				if (blocksNum > 0) {
					return multiplier
							* recFindIndexBlock(sampleNum, 0,
									timeIndexTable.length - 1);
				} else {
					return -1;
				}
			}
		} else {
			return -1;
		}
	}

	/**
	 * Returns number of block containing the sample, or -1 if no block
	 * contains it
	 * 
	 * @param sampleNum
	 * @return block number
	 * @throws IOException
	 */
	private int findBlock(int sampleNum) throws IOException {

		open();

		int ret = 0;

		if (compressed) {

			int blockNum;

			// A sample just after the cached block means a sequential read, so the index lookup is
			// skipped and the next block is used.
			if (indexedSamplesNum > 0 && sampleNum == sampleIndex + indexedSamplesNum) {
				blockNum = blockHeader.getBlockNumber() + 1;
			} else {
				blockNum = findIndexBlock(sampleNum);
			}

			int offset = header.getEcgDataOffset();

			// A negative estimate (no usable index) starts the scan at the first data block.
			if (blockNum >= 0) {
				offset += (header.getEcgDataBlockSize() * blockNum);
			}

			final int ecgSize = header.getEcgDataSize();
			final int ecgOffset = header.getEcgDataOffset();

			do {
				if (offset >= ecgSize + ecgOffset) {
					ret = -1;
					break;
				}
				/**
				 * Move file pointer to the beginning of block and read data to
				 * block buffer
				 */

				ra.seek(offset);
				offset += ra.read(blockBuf);

				format.readBlockHeader(blockBuf, 0, blockHeader);

				final int startSampleNum = blockHeader.getStartSampleNum();
				final int samplesInBlock = blockHeader.getSamplesInBlock();

				/** Check if requested sample number fits in */
				if (sampleNum >= startSampleNum
						&& sampleNum < startSampleNum + samplesInBlock) {
					ret = blockHeader.getBlockNumber();

					sampleIndex = startSampleNum;
					indexedSamplesNum = samplesInBlock;
					break;
				}

			} while (true);
		}

		return ret;
	}

	@Override
	public boolean readVector(int sampleNum, int[] ecgVector)
			throws IOException {

		boolean success = false;

		if (compressed) {

			// A cache hit inside the last decoded block avoids both the seek and the
			// decompression.
			if (!(sampleNum >= sampleIndex && sampleNum < sampleIndex
					+ indexedSamplesNum && indexedSamplesNum > 0)) {

				final int found = findBlock(sampleNum);

				if (found >= 0) {
					ensureUncompressedCapacity();
					compressor.decompressBlock(blockBuf, uncompressedBlock);
					success = copyVector(ecgVector, sampleNum);
				}
			} else {
				success = copyVector(ecgVector, sampleNum);
			}
		}

		return success;
	}

	private boolean copyVector(int[] ecgVector, int sampleNum) {
		// Samples are stored interleaved by channel. Example: with 3 channels, sample 5 of the
		// block starts at element 15.
		final int next = (sampleNum - sampleIndex) * ecgVector.length;
		System.arraycopy(uncompressedBlock, next, ecgVector, 0,
				ecgVector.length);
		return true;
	}

	/**
	 * The buffer only grows, so a smaller block reuses the existing array.
	 */
	private void ensureUncompressedCapacity() {
		final int samples = blockHeader.getSamplesInBlock();
		final int channels = blockHeader.getNumberOfChannels();
		final int dataSize = samples * channels;

		if (uncompressedBlock == null || uncompressedBlock.length < dataSize) {
			uncompressedBlock = new int[dataSize];
		}
	}

	@Override
	public int readEcgData(int startSample, int length, int[][] ecgData)
			throws IOException {
		assertOpen();

		throw new UnsupportedOperationException("Not implemented");
	}

	private void assertOpen() {

		if (state != State.OPENED) {
			throw new IllegalStateException("File was closed");
		}
	}

	@Override
	public int calcSampleNum(float second) {
		// Despite the name, the argument is divided by 1000, so it is treated as milliseconds.
		return (int) (header.getSamplingRate() * second / 1000f);
	}

	/**
	 * Number of leads from the file header. 0 means that file doesn't indicate
	 * this number, so the data block header is used
	 */
	@Override
	public int getChannelsNum() {
		int channels;

		// A blockHeader exists only for compressed files and holds values only after a block has
		// been read. Otherwise 3 is assumed.
		if (header.getNumberOfLeads() > 0) {
			channels = header.getNumberOfLeads();
		} else {
			channels = blockHeader != null && blockHeader.getNumberOfChannels() > 0 ? blockHeader.getNumberOfChannels()
					: DEFAULT_CHANNELS_NUM;
		}

		return channels;
	}

	/**
	 * Total number of samples in file
	 * 
	 * @return total samples number
	 */
	@Override
	public int getSamplesNum() {
		return header.getNumberOfSamples();
	}

	@Override
	public void close() throws IOException {
		// Throws if already closed, so calling close twice fails.
		assertOpen();
		ra.close();
		state = State.CLOSED;
	}

	/**
	 * Reopens only when closed, so repeated calls share one handle.
	 */
	private void open() throws FileNotFoundException {
		if (state == State.CLOSED) {
			ra = new RandomAccessFile(file, "r");
			state = State.OPENED;
		}
	}
}
