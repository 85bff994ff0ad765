package com.google.android.gms.c;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.lang.reflect.Array;

public class r<M extends ExtendableMessageNano<M>, T> {
   protected int a;
   protected Class<T> b;
   public int c;
   protected boolean d;

   int a(Object obj) {
      return this.d?this.b(obj):this.c(obj);
   }

   void a(Object obj, CodedOutputByteBufferNano output) throws IOException {
      if(this.d) {
         this.c(obj, output);
      } else {
         this.b(obj, output);
      }

   }

   // Sums the sizes of all non-null array elements.
   protected int b(Object obj) {
      int total = 0;
      int length = Array.getLength(obj);

      for(int i = 0; i < length; ++i) {
         if(Array.get(obj, i) != null) {
            total += this.c(Array.get(obj, i));
         }
      }

      return total;
   }

   protected void b(Object obj, CodedOutputByteBufferNano output) {
      try {
         output.writeRawVarint32(this.c);
         switch(this.a) {
         case 10:
            MessageNano value = (MessageNano)obj;
            int computedTag = WireFormatNano.getTagFieldNumber(this.c);
            output.writeGroupNoTag(value);
            output.writeTag(computedTag, 4);
            break;
         case 11:
            output.writeMessageNoTag((MessageNano)obj);
            break;
         default:
            int type = this.a;
            String prefix = "Unknown type ";
            String typeText = String.valueOf(type);
            String message = typeText.length() != 0?prefix.concat(typeText):new String(prefix);
            throw new IllegalArgumentException(message);
         }

      } catch (IOException ioexception) {
         throw new IllegalStateException(ioexception);
      }
   }

   protected int c(Object obj) {
      int computedTag = WireFormatNano.getTagFieldNumber(this.c);
      switch(this.a) {
      case 10:
         return CodedOutputByteBufferNano.computeGroupSize(computedTag, (MessageNano)obj);
      case 11:
         return CodedOutputByteBufferNano.computeMessageSize(computedTag, (MessageNano)obj);
      default:
         int type = this.a;
         String prefix = "Unknown type ";
         String typeText = String.valueOf(type);
         String message = typeText.length() != 0?prefix.concat(typeText):new String(prefix);
         throw new IllegalArgumentException(message);
      }
   }

   // Writes every non-null array element as a single value.
   protected void c(Object obj, CodedOutputByteBufferNano output) {
      int length = Array.getLength(obj);

      for(int i = 0; i < length; ++i) {
         Object result = Array.get(obj, i);
         if(result != null) {
            this.b(result, output);
         }
      }

   }

   public boolean equals(Object obj) {
      boolean flag = true;
      if(this != obj) {
         if(!(obj instanceof r)) {
            flag = false;
         } else {
            r other = (r)obj;
            if(this.a != other.a || this.b != other.b || this.c != other.c || this.d != other.d) {
               flag = false;
            }
         }
      }

      return flag;
   }

   public int hashCode() {
      return (((this.a + 1147) * 31 + this.b.hashCode()) * 31 + this.c) * 31 + (this.d?1:0);
   }
}
