package com.ixratec.client.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.ixratec.android.S3ManagerFactory;
import com.ixratec.client.s3.compressor.CompressorFactory;
import com.torvebex.stubs.cloud.CloudStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(com.torvebex.stubs.HostRunner.class)
public class S3ManagerLiteTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jsonStudyFileRoundTripsGzipped() throws Exception {
        CloudStandIn.start();
        S3ManagerLite s3 = S3ManagerFactory.create(new BasicAWSCredentials("TEMPKEY", "temp-secret"));
        StringBuilder json = new StringBuilder("{\"leads\":[");
        for (int i = 0; i < 2000; i++) {
            json.append(i % 97).append(',');
        }
        json.append("0]}");
        File original = folder.newFile("rec1.2024_05_06_07_08_09.sig");
        Files.write(original.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        // as AccountManager.uploadStudyFiles sends a JSON study file
        FileTransferRequest upload = new FileTransferRequest();
        upload.setBucket(CloudStandIn.STUDY_BUCKET);
        upload.setObjectName(original.getName());
        upload.setFileToTransfer(original);
        upload.setCompressor(CompressorFactory.createGZipCompressor());
        upload.setContentType("application/json");
        upload.setContentEncoding("gzip");
        ProgressMonitor pm = new ProgressMonitor();
        pm.addFile(original);
        upload.setProgress(pm);
        s3.upload(upload);
        assertEquals(100, pm.getTransferred());

        ObjectMetadata metadata = s3.getClient().getObjectMetadata(CloudStandIn.STUDY_BUCKET, original.getName());
        assertEquals("application/json", metadata.getContentType());
        assertEquals(S3Utils.getFileMD5Checksum(original), metadata.getUserMetadata().get(S3ManagerLite.UNCOMPRESSED_MD5_CHECKSUM));
        assertNotEquals(original.length(), metadata.getContentLength());

        File copy = new File(folder.newFolder(), original.getName());
        FileTransferRequest download = new FileTransferRequest();
        download.setBucket(CloudStandIn.STUDY_BUCKET);
        download.setObjectName(original.getName());
        download.setFileToTransfer(copy);
        s3.download(download);
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
        s3.shutdown();
    }
}
