/*
 * Sizes and writes a protobuf-nano extension whose value is a message or a group, held either as
 * one MessageNano or as an array of them. Both computeSerializedSize and writeTo branch on
 * repeated, and the repeated paths call the singular ones once per non-null element. The stored
 * tag is the full wire tag, so it is written as a raw varint, while the field number taken from it
 * is what the size helpers and the group's end tag use. The equals and hashCode methods compare
 * type, clazz, tag and repeated.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.lang.reflect.Array;

import static com.google.protobuf.nano.Extension.TYPE_GROUP;
import static com.google.protobuf.nano.Extension.TYPE_MESSAGE;

public class Extension<M extends ExtendableMessageNano<M>, T> {
   protected int type;
   protected Class<T> clazz;
   /**
    * Full wire tag: the field number shifted left three bits, plus the wire type.
    */
   public int tag;
   protected boolean repeated;

   int computeSerializedSize(Object obj) {
      return this.repeated?this.computeRepeatedSerializedSize(obj):this.computeSingularSerializedSize(obj);
   }

   void writeTo(Object obj, CodedOutputByteBufferNano output) throws IOException {
      if(this.repeated) {
         this.writeRepeatedData(obj, output);
      } else {
         this.writeSingularData(obj, output);
      }

   }

   // Sums the sizes of all non-null array elements.
   protected int computeRepeatedSerializedSize(Object obj) {
      int total = 0;
      int length = Array.getLength(obj);

      for(int i = 0; i < length; ++i) {
         if(Array.get(obj, i) != null) {
            total += this.computeSingularSerializedSize(Array.get(obj, i));
         }
      }

      return total;
   }

   protected void writeSingularData(Object obj, CodedOutputByteBufferNano output) {
      try {
         // The start tag is written before either case, so the value writers below must not write
         // their own tag.
         output.writeRawVarint32(this.tag);
         switch(this.type) {
         case TYPE_GROUP:
            MessageNano value = (MessageNano)obj;
            // A group has no length prefix; it ends with an end-group tag (wire type 4) carrying
            // the same field number, written after its fields.
            int computedTag = WireFormatNano.getTagFieldNumber(this.tag);
            output.writeGroupNoTag(value);
            output.writeTag(computedTag, 4);
            break;
         case TYPE_MESSAGE:
            output.writeMessageNoTag((MessageNano)obj);
            break;
         default:
            throw new IllegalArgumentException("Unknown type " + this.type);
         }

      } catch (IOException ioexception) {
         // Rethrown unchecked so callers of writeRepeatedData and writeTo do not have to handle
         // IOException here.
         throw new IllegalStateException(ioexception);
      }
   }

   protected int computeSingularSerializedSize(Object obj) {
      // Drops the three wire-type bits, e.g. tag 83 (10 << 3 | 3) gives field 10; the computed
      // sizes include the tag bytes.
      int computedTag = WireFormatNano.getTagFieldNumber(this.tag);
      switch(this.type) {
      case TYPE_GROUP:
         return CodedOutputByteBufferNano.computeGroupSize(computedTag, (MessageNano)obj);
      case TYPE_MESSAGE:
         return CodedOutputByteBufferNano.computeMessageSize(computedTag, (MessageNano)obj);
      default:
         throw new IllegalArgumentException("Unknown type " + this.type);
      }
   }

   // Writes every non-null array element as a single value.
   protected void writeRepeatedData(Object obj, CodedOutputByteBufferNano output) {
      int length = Array.getLength(obj);

      for(int i = 0; i < length; ++i) {
         Object result = Array.get(obj, i);
         if(result != null) {
            this.writeSingularData(result, output);
         }
      }

   }

   public boolean equals(Object obj) {
      boolean flag = true;
      if(this != obj) {
         if(!(obj instanceof Extension)) {
            flag = false;
         } else {
            Extension other = (Extension)obj;
            // clazz is compared by reference, and an object of another type is never equal.
            if(this.type != other.type || this.clazz != other.clazz || this.tag != other.tag || this.repeated != other.repeated) {
               flag = false;
            }
         }
      }

      return flag;
   }

   public int hashCode() {
      // Mixes the same four fields equals compares, so equal extensions hash alike.
      return (((this.type + 1147) * 31 + this.clazz.hashCode()) * 31 + this.tag) * 31 + (this.repeated?1:0);
   }
}
