/*
 * Lets Glide load images embedded in "data:" strings by base64-decoding the text after the comma
 * and passing the raw bytes on to Glide's decoders. The loader claims strings by prefix and
 * creates one fetcher per request, keyed on the full string, and the fetcher decodes synchronously
 * in loadData.
 */
package com.quavito.app.third.glide;

import android.util.Base64;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.nio.ByteBuffer;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Decodes base64 "data:" models.
 */
public class DataUrlModelLoader implements ModelLoader<String, ByteBuffer> {

    @Override
    public ModelLoader.LoadData<ByteBuffer> buildLoadData(String s, int width, int height, Options options) {
        // The whole data string is the key, so identical URIs share cache entries and a long URI
        // makes a long key.
        return new ModelLoader.LoadData<>(new ObjectKey(s), new DataUrlFetcher(s));
    }

    @Override
    public boolean handles(String s) {
        // Only the lowercase prefix is accepted; Glide offers any other string to its remaining
        // loaders.
        return s.startsWith("data:");
    }


    public static class DataUrlModelLoaderFactory implements ModelLoaderFactory<String, ByteBuffer> {
        @Override
        public ModelLoader<String, ByteBuffer> build(MultiModelLoaderFactory multiFactory) {
            return new DataUrlModelLoader();
        }

        @Override
        public void teardown() {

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
            // Reporting REMOTE lets Glide's default automatic disk-cache strategy store the
            // decoded bytes as source data.
            return DataSource.REMOTE;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super ByteBuffer> callback) {
            // This decodes everything after the first ','. For example,
            // "data:image/png;base64,AAAA" decodes "AAAA". Without a comma, the whole string
            // including the prefix is decoded. Malformed base64 fails the load.
            try {
                callback.onDataReady(ByteBuffer.wrap(Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT)));
            } catch (IllegalArgumentException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {

        }
    }
}
