/*
 * Captures a generic type at runtime with Gson's $Gson$Types helpers. The type comes either from
 * the type argument of an anonymous subclass, as in new TypeToken<List<String>>(){}, or from a
 * given Type. It stores the canonical type, its raw class and a cached hash. Two tokens are equal
 * when their canonical types are equal.
 */
package app.reflect;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

    public class TypeToken<T> {
        public final Class<? super T> rawType;
        public final Type type;
        public final int hashCode;
        
        public TypeToken() {
            Type superclass = getClass().getGenericSuperclass();
            // Creating the token directly, or through a subclass without a type argument, leaves a
            // plain Class here and throws.
            if (superclass instanceof Class) {
                throw new RuntimeException("Missing type parameter.");
            }
            this.type = $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
            this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
            // Cached once, since type is final, so hashCode stays consistent with equals.
            this.hashCode = type.hashCode();
        }
        
        @Override
        public final boolean equals(Object obj) {
            return obj instanceof TypeToken && $Gson$Types.equals(this.type, ((TypeToken<?>) obj).type);
        }

        @Override
        public final int hashCode() {
            return this.hashCode;
        }

        @Override
        public final String toString() {
            return $Gson$Types.typeToString(this.type);
        }

        public TypeToken(Type type) {
            // A null type fails here with NullPointerException before canonicalizing.
            Objects.requireNonNull(type);
            this.type = $Gson$Types.canonicalize(type);
            this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
            this.hashCode = this.type.hashCode();
        }
    }
