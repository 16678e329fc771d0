/*
 * Writes the parts of a multipart/form-data body into a DataOutputStream. Each part method writes
 * its own "--boundary" line only when atMessageStart is true; otherwise the caller must have
 * written it with writeBoundary. Each part ends with CRLF so the next delimiter starts on its own
 * line. writeFinalBoundary ends the body and closes the stream, so it must come last. If a
 * required argument is null, the method does nothing.
 */
package app.ui;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.io.StringUtils;

public class MultipartWriter
{
    /**
	 * Пишет начальную границу: "--boundary\r\n"
	 */
    public static void writeBoundary(DataOutputStream dos, String boundary)
    {
        if (dos != null && boundary != null)
        {
            try {
                // writeBytes keeps only the low byte of each char, so the boundary must be ASCII.
                dos.writeBytes(String.format("--%s\r\n", boundary));
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        }
    }

    /**
	 * Записываем финальную границу: "--boundary--"
	 */
    public static void writeFinalBoundary(DataOutputStream dos, String boundary)
    {
        if (dos != null && boundary != null)
        {
            try {
                // No CRLF follows the closing delimiter; flush and close finish the stream, and
                // later writes to it will fail.
                dos.writeBytes(String.format("--%s--", boundary));
                dos.flush();
                dos.close();
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        }
    }

    /**
	 * Пишет файл как multipart (из памяти, byte[])
	 * @param atMessageStart true = писать boundary (для отдельной части)
	 */
    public static void writeFilePart(DataOutputStream dos, String boundary
    		, String contentDisposition, String contentType
    		, byte[] fileData, boolean atMessageStart)
    {
        if (dos != null && boundary != null && contentDisposition != null && contentType != null)
        {
            try {
                if (atMessageStart)
                    dos.writeBytes(String.format("--%s\r\n", boundary));
                // The disposition line is UTF-8 encoded so non-ASCII file names keep their bytes,
                // while the Content-Type header goes through the single-byte writeBytes.
                dos.write(String.format("%s\r\n", contentDisposition).getBytes(StandardCharsets.UTF_8));
                dos.writeBytes(String.format("Content-Type: %s\r\n\r\n", contentType));
                // fileData is not in the null check, so it must be supplied.
                dos.write(fileData);
                dos.writeBytes("\r\n");
            } catch (Throwable ex) {
                // IO errors leave without a throws clause; callers of this method and of the two
                // boundary methods get the original checked exception.
                throw sneakyThrow(ex);
            }
        }
    }

    /**
	 * Пишет простое поле формы (key=value)
	 */
    public static void writeFormField(DataOutputStream dos, String boundary
    		, String field, String value, boolean atMessageStart)
            throws IOException
    {
        if (dos != null && boundary != null && field != null && value != null)
        {
			// Проброс IOException в вызывающий

            if (atMessageStart)
                dos.writeBytes(String.format("--%s\r\n", boundary));
            // The part name goes through writeBytes and must be ASCII; the value's bytes come from
            // StringUtils.encodeText.
            dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", field));
            dos.write(StringUtils.encodeText(value));
            dos.writeBytes("\r\n");
        }
    }

    /**
	 * Пишет бинарное поле формы — также как writeFormField, но значение — массив байт
	 */
    public static void writeBinaryField(DataOutputStream dos, String boundary
    		, String field, byte[] buffer, boolean atMessageStart)
            throws IOException
    {
        if (dos != null && boundary != null && field != null)
        {
			// Проброс IOException в вызывающий

            if (atMessageStart)
                dos.writeBytes(String.format("--%s\r\n", boundary));
            dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", field));
            // buffer is not null-checked like the other arguments and must be non-null.
            dos.write(buffer, 0, buffer.length);
            dos.writeBytes("\r\n");
        }
    }

    /**
	 * Пишет файл как multipart (из InputStream — не загружает целиком в память)
	 * @param atMessageStart true = писать boundary (для отдельной части)
	 */
    public static void writeStreamPart(DataOutputStream dos, String boundary
    		, String contentDisposition, String contentType
    		, InputStream inputStream, boolean atMessageStart)
            throws IOException
    {
        if (dos != null && boundary != null && contentDisposition != null && contentType != null)
        {
			// Проброс IOException в вызывающий

            if (atMessageStart)
                dos.writeBytes(String.format("--%s\r\n", boundary));
            dos.write(String.format("%s\r\n", contentDisposition).getBytes(StandardCharsets.UTF_8));
            dos.writeBytes(String.format("Content-Type: %s\r\n\r\n", contentType));
            // The body is copied from the stream rather than held in memory; IOExceptions reach
            // the caller.
            StringUtils.copyStream(inputStream, dos);
            dos.writeBytes("\r\n");
        }
    }

    // Пробрасывает исключение без объявления в throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to the erased type T is unchecked, so the original exception is rethrown as is;
        // the declared return type lets callers write "throw sneakyThrow(ex)" to end the branch,
        // though it never returns.
        throw (T) thrown;
    }
}
