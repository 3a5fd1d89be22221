package com.quavito.app.third.glide;

import android.util.Base64;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.nio.ByteBuffer;

import u1.m_2;
import u1.n_2;
import u1.q_2;

/**
 * Decodes base64 "data:" models.
 */
public class DataUrlModelLoader implements m_2<String, ByteBuffer> {

    @Override
    public m_2.a_2<ByteBuffer> a(String s, int width, int height, o1.d_2 options) {
        return new m_2.a_2<>(new j2.b_2(s), new DataUrlFetcher(s));
    }

    @Override
    public boolean b(String s) {
        // Only the "data:" prefix is checked here. The media type after it is never examined.
        return s.startsWith("data:");
    }


    public static class DataUrlModelLoaderFactory implements n_2<String, ByteBuffer> {
        @Override
        public m_2<String, ByteBuffer> b(q_2 multiFactory) {
            return new DataUrlModelLoader();
        }

        @Override
        public void c() {

        }
    }

    public static class DataUrlFetcher implements DataFetcher<ByteBuffer> {
        public final String dataUri;

        public DataUrlFetcher(String dataUri) {
            this.dataUri = dataUri;
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super ByteBuffer> callback) {
            // This decodes everything after the first ','. For example,
            // "data:image/png;base64,AAAA" decodes "AAAA". Without a comma, the whole string
            // including the prefix is decoded. Base64.decode throws IllegalArgumentException on
            // malformed input.
            callback.onDataReady(ByteBuffer.wrap(Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT)));
        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {

        }
    }
}
