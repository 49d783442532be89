/*
 * Parses one ZIP record into header fields, choosing the layout by the four-byte signature read
 * first. The four layouts are local file header, central directory header, data descriptor and
 * end-of-central-directory record. A local header may carry an AES extra field, which readAesExtra
 * stores in aesInfo and uses to replace the compression method. A password attached through
 * setPassword travels with the header. endOffset holds the buffer position just after the record.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;

import org.geometerplus.zlibrary.core.filesystem.crypto.Decrypter;

public class ZipEntryHeader {
	private static final int LOCAL_FILE_HEADER_SIGNATURE = 0x04034b50;
	private static final int CENTRAL_DIRECTORY_SIGNATURE = 0x02014b50;
	private static final int END_OF_CENTRAL_DIRECTORY_SIGNATURE = 0x06054b50;

	int version;
	public int flags;
	public boolean encrypted = false;
	
	int compressionMethod;
	public int modificationTime;
	int modificationDate;
	public long crc32;
	int compressedSize;
	int uncompressedSize;
	int fileNameLength;
	int extraLength;
	int signature;
	int endOffset;
	public String fileName;
	public boolean isDirectory = false;
    /**
     * Set to 1 when flag bit 0 marks the entry encrypted, and to 2 once an AES extra field is
     * parsed.
     */
    int encryptionType;
    static int aesExtraSignature = 0x9901;
	//WinZIP AES
	char[] password = null;
	public ZipLocalHeader aesInfo = null;
	public Decrypter decrypter = null;
	public boolean extracted = false;
	
    ZipEntryHeader() {    	
    }

    /**
     * An unknown signature consumes only its four bytes.
     */
    void readHeader(ZipInputBuffer inputBuffer) throws IOException {
        signature = inputBuffer.readInt();
        switch (signature) {
            case LOCAL_FILE_HEADER_SIGNATURE:
                version = inputBuffer.readShort();
                flags = inputBuffer.readShort();
                encrypted = (flags & 0x01) != 0;
                if (encrypted) encryptionType = 1;
                compressionMethod = inputBuffer.readShort();
                modificationTime = inputBuffer.readShort();
                modificationDate = inputBuffer.readShort();
                crc32 = inputBuffer.readInt();
                compressedSize = inputBuffer.readInt();
                uncompressedSize = inputBuffer.readInt();                
                fileNameLength = inputBuffer.readShort();
                extraLength = inputBuffer.readShort();
				byte[] namebytes = new byte[fileNameLength];
				inputBuffer.read(namebytes);

                // Flag bit 11 selects UTF-8 for the name; otherwise the bytes are decoded as GBK.
                boolean utf8 = (flags & 0x800) != 0;
                if (utf8)
        			fileName = new String(namebytes, "UTF-8");
                else
				fileName = new String(namebytes, "gbk");

                // The last two-byte field readAesExtra read, stored through setModDate, becomes
                // compressionMethod.
                if (readAesExtra(inputBuffer, extraLength)) {
                	encryptionType = 2;
                	compressionMethod = aesInfo.getModDate();
                }
                if (fileName.charAt(fileName.length() - 1) == '/')
                	isDirectory = true;
                break;
            case CENTRAL_DIRECTORY_SIGNATURE:
                // readInt consumes both two-byte version fields of the central header at once.
                version = inputBuffer.readInt();
                flags = inputBuffer.readShort();
                encrypted = (flags & 0x01) != 0;
                if (encrypted) encryptionType = 1;
                compressionMethod = inputBuffer.readShort();
                modificationTime = inputBuffer.readShort();
                modificationDate = inputBuffer.readShort();
                crc32 = inputBuffer.readInt();
                compressedSize = inputBuffer.readInt();
                uncompressedSize = inputBuffer.readInt();
                // Unencrypted stored entries are forced to have equal compressed and uncompressed
                // sizes; an encrypted one's compressed size also holds its encryption header.
                if (compressionMethod == 0 && !encrypted && compressedSize != uncompressedSize) {
                	compressedSize = uncompressedSize;
                }
                fileNameLength = inputBuffer.readShort();
                extraLength = inputBuffer.readShort();
                int commentLength = inputBuffer.readShort();
                // Skips disk number, internal and external attributes and local header offset: the
                // twelve bytes between comment length and name.
                inputBuffer.skip(12);
    			// readString turns each byte into one char, so this name is not decoded as UTF-8
    			// or GBK as a local name is.
    			fileName = inputBuffer.readString(fileNameLength);
                inputBuffer.skip(extraLength);
                inputBuffer.skip(commentLength);
                if (fileName.charAt(fileName.length() - 1) == '/')
                	isDirectory = true;
                break;
            case 0x08074b50: // data descriptor
                crc32 = inputBuffer.readInt();
                compressedSize = inputBuffer.readInt();
                uncompressedSize = inputBuffer.readInt();
                break;
            case END_OF_CENTRAL_DIRECTORY_SIGNATURE:
            	// Skips the 16 fixed bytes before the comment length, then the comment that length
            	// gives.
            	inputBuffer.skip(16);
            	inputBuffer.skip(inputBuffer.readShort()); //comment
            	break;
			default:
				break;
        }
        endOffset = inputBuffer.getPosition();
    }
    public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}
	
    /**
     * Parses only when the first extra field's id equals aesExtraSignature. After the id and data
     * size come fields of 2, 2, 1 and 2 bytes. A zero length or another id returns false from
     * inside the try.
     */
    private boolean readAesExtra(ZipInputBuffer inputBuffer, int extraLength) throws IOException {
    	boolean noerror = false;
		try {
			if (extraLength <= 0) {
				inputBuffer.skip(extraLength);
				return noerror;
			}

			int headerId = inputBuffer.readShort();
			if (headerId != aesExtraSignature) {
				inputBuffer.skip(extraLength - 2);
				return noerror;
			}
			ZipLocalHeader aesExtra = new ZipLocalHeader();
			aesExtra.setOffset(headerId);
			aesExtra.setDataSize(inputBuffer.readShort());//dataSize
			aesExtra.setCompressionMethod(inputBuffer.readShort());
			aesExtra.setFileName(inputBuffer.readString(2));
			aesExtra.setModTime(inputBuffer.read());
			aesExtra.setModDate(inputBuffer.readShort());
			noerror = true;
			// 11 bytes of the extra data are read; any further fields are skipped.
			if ((extraLength - 11) > 0)
				inputBuffer.skip(extraLength - 11);
			this.aesInfo = aesExtra;
		} catch (IOException e) {
			noerror = false;
		}
    	// Reached only after a full parse or a caught IOException, so a parse failure with no
    	// earlier aesInfo becomes "invalid aes".
    	if (aesInfo == null) {
    		throw new IOException("invalid aes");
    	}
    	return noerror;
    }
}
