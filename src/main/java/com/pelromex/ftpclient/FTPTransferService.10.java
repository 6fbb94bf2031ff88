package com.pelromex.ftpclient;
import android.app.Service;
import android.util.Log;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serviço em background para gerenciar transferências FTP (upload/download)
 */
public class FTPTransferService extends Service {

    /**
     * Holds the parameters of one transfer. retryCount starts at 0 for each new instance.
     */
    public static class TransferInfo {
        FTPConnection connection;
        String action;
        String localPath;
        String remotePath;
        String fileName;
        int retryCount = 0;

        public TransferInfo(String action, FTPConnection connection, String localPath, String remotePath,
                String fileName) {
            this.action = action;
            this.connection = connection;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.fileName = fileName;
        }
    }

    /**
     * Wraps a stream to count bytes read and report progress against totalSize. resumeOffset is
     * added to the count only for uploads.
     */
    public class ProgressInputStream extends InputStream {
        private final InputStream inputStream;
        private final long totalSize;
        private long bytesRead;
        private final String fileName;
        private final boolean isUpload;
        private int lastProgress = -1;
        private final long startTime;
        private final long resumeOffset; // Offset de resume

        public ProgressInputStream(InputStream inputStream, long totalSize, String fileName, boolean isUpload) {
            this(inputStream, totalSize, fileName, isUpload, 0);
        }

        public ProgressInputStream(InputStream inputStream, long totalSize, String fileName, boolean isUpload, long resumeOffset) {
            this.inputStream = inputStream;
            this.totalSize = totalSize;
            this.fileName = fileName;
            this.isUpload = isUpload;
            this.resumeOffset = resumeOffset; // Armazenar offset de resume
            this.bytesRead = 0;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Cancellation is checked before every read, so a cancelled or interrupted transfer stops
         * at the next read and the caller gets an IOException instead of data.
         */
        @Override
        public int read() throws IOException {
            // Check global cancellation flag first
            if (isGlobalTransferCancelled() || Thread.currentThread().isInterrupted()) {
                Log.d("FTPTransferService", "Transfer cancelled during read operation for: " + fileName);
                throw new IOException("getString(R.string.transfer_cancelled_by_user)");
            }

            int data = inputStream.read();
            // -1 marks the end of the stream and is not counted.
            if (data != -1) {
                bytesRead++;
                updateProgress();
            }
            return data;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Check global cancellation flag first
            if (isGlobalTransferCancelled() || Thread.currentThread().isInterrupted()) {
                Log.d("FTPTransferService", "Transfer cancelled during bulk read operation for: " + fileName);
                throw new IOException("getString(R.string.transfer_cancelled_by_user)");
            }

            int bytes = inputStream.read(b, off, len);
            // A result of 0 or -1 adds nothing and triggers no progress update.
            if (bytes > 0) {
                bytesRead += bytes;
                updateProgress();
            }
            return bytes;
        }

        @Override
        public void close() throws IOException {
            inputStream.close();
        }

        private void updateProgress() {
            // Without a positive totalSize no percentage can be computed, and returning here also
            // avoids a division by zero.
            if (totalSize <= 0) {
                return;
            }
            
            // Para uploads com resume, o progresso real é o offset + bytes lidos
            long actualProgress = isUpload ? (resumeOffset + bytesRead) : bytesRead;
            // Only uploads add resumeOffset, because bytesRead starts at zero here. Integer
            // division truncates: an upload resumed at 500 bytes that has read 250 of a 1000-byte
            // file gives 75%.
            int currentProgress = (int) ((actualProgress * 100) / totalSize);
            // Clamping keeps the value between 0 and 100 even if more bytes arrive than totalSize
            // states.
            currentProgress = Math.min(100, Math.max(0, currentProgress));

            // Updates are posted only when the whole percentage changes, so a stream sends about
            // 101 updates instead of one per read.
            if (currentProgress != lastProgress) {
                lastProgress = currentProgress;
                final int finalProgress = currentProgress;
                final String operation = isUpload ? "Uploading" : "Downloading";
                final String stateInfo = describeTransferState(FTPTransferService.this);
                final String progressMessage = String.format("%s... %d%% (%s/%s)%s",
                        operation,
                        currentProgress,
                        formatFileSize(actualProgress), // Usar progresso real
                        formatFileSize(totalSize),
                        stateInfo);

                // Enviar progresso real considerando resume
                final long finalActualProgress = actualProgress;
                final long elapsedTime = System.currentTimeMillis() - startTime;
                // Speed is reported as 0 until more than one second has passed. It counts only
                // bytes read in this session, so 5,000,000 bytes over 2,500 ms gives 2,000,000
                // bytes per second.
                final long bytesPerSecond = elapsedTime > 1000 && bytesRead > 0 ? (bytesRead * 1000 / elapsedTime) : 0;

                // The notification and the broadcast run on the main thread through its handler,
                // using the values captured above.
                getMainHandler(FTPTransferService.this).post(() -> {
                    refreshNotification(FTPTransferService.this, operation + " " + fileName, progressMessage, finalProgress, 100);
                    broadcastDetailedProgress(FTPTransferService.this, fileName,
                            operation + ": " + progressMessage, finalProgress, 100,
                            finalActualProgress, totalSize, bytesPerSecond, startTime);
                });
            }
        }
    }
    /**
     * Output counterpart of ProgressInputStream. Its counter starts at resumeOffset, so no offset
     * is added when progress is computed.
     */
    public class ProgressOutputStream extends OutputStream {
        private final OutputStream outputStream;
        private final long totalSize;
        private long bytesWritten;
        private final String fileName;
        private final boolean isUpload;
        private int lastProgress = -1;
        private final long startTime;
        private final long resumeOffset; // Offset de resume

        public ProgressOutputStream(OutputStream outputStream, long totalSize, String fileName, boolean isUpload) {
            this(outputStream, totalSize, fileName, isUpload, 0);
        }

        public ProgressOutputStream(OutputStream outputStream, long totalSize, String fileName, boolean isUpload, long resumeOffset) {
            this.outputStream = outputStream;
            this.totalSize = totalSize;
            this.fileName = fileName;
            this.isUpload = isUpload;
            this.resumeOffset = resumeOffset; // Armazenar offset de resume
            // Starting the count at the offset makes the percentage include bytes kept from the
            // earlier attempt. For example, resuming at 400 of 1000 bytes and writing 100 more
            // shows 50%.
            this.bytesWritten = resumeOffset; // Para downloads com resume, começar do offset
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Cancellation is checked before any byte reaches the wrapped stream, so nothing is
         * written once the flag is set.
         */
        @Override
        public void write(int b) throws IOException {
            // Check global cancellation flag first
            if (isGlobalTransferCancelled() || Thread.currentThread().isInterrupted()) {
                Log.d("FTPTransferService", "Transfer cancelled during write operation for: " + fileName);
                throw new IOException("getString(R.string.transfer_cancelled_by_user)");
            }

            outputStream.write(b);
            bytesWritten++;
            updateProgress();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Check global cancellation flag first
            if (isGlobalTransferCancelled() || Thread.currentThread().isInterrupted()) {
                Log.d("FTPTransferService", "Transfer cancelled during bulk write operation for: " + fileName);
                throw new IOException("getString(R.string.transfer_cancelled_by_user)");
            }

            outputStream.write(b, off, len);
            // The full len is counted only after the wrapped write returns without throwing.
            bytesWritten += len;
            updateProgress();
        }

        @Override
        public void flush() throws IOException {
            outputStream.flush();
        }

        @Override
        public void close() throws IOException {
            outputStream.close();
        }

        private void updateProgress() {
            // Same guard as the input side, except that it logs each skipped update.
            if (totalSize <= 0) {
                Log.w("FTPTransferService", "ProgressOutputStream: totalSize is 0 for " + fileName + ", cannot calculate progress. BytesWritten: " + bytesWritten);
                return;
            }
            
            // Para downloads com resume, o progresso real é apenas os bytes escritos,
            // pois bytesWritten já começa com o offset de resume
            int currentProgress = (int) ((bytesWritten * 100) / totalSize);
            // The same truncation and clamping apply: 999 of 1000 bytes still shows 99%.
            currentProgress = Math.min(100, Math.max(0, currentProgress));

            if (currentProgress != lastProgress) {
                lastProgress = currentProgress;
                final int finalProgress = currentProgress;
                final String operation = isUpload ? "Uploading" : "Downloading";
                final String stateInfo = describeTransferState(FTPTransferService.this);
                final String progressMessage = String.format("%s... %d%% (%s/%s)%s",
                        operation,
                        currentProgress,
                        formatFileSize(bytesWritten), // Usar bytesWritten (já considera resume)
                        formatFileSize(totalSize),
                        stateInfo);

                // Debug log
                Log.d("FTPTransferService", "ProgressOutputStream update: " + fileName + " - " + currentProgress + "% (" + bytesWritten + "/" + totalSize + " bytes)");

                // Calcular velocidade de transferência
                final long elapsedTime = System.currentTimeMillis() - startTime;
                final long bytesPerSecond = elapsedTime > 1000 && bytesWritten > 0 ? (bytesWritten * 1000 / elapsedTime) : 0;

                getMainHandler(FTPTransferService.this).post(() -> {
                    refreshNotification(FTPTransferService.this, operation + " " + fileName, progressMessage, finalProgress, 100);
                    broadcastDetailedProgress(FTPTransferService.this, fileName,
                            operation + ": " + progressMessage, finalProgress, 100,
                            bytesWritten, totalSize, bytesPerSecond, startTime);
                });
            }
        }
    }
}
