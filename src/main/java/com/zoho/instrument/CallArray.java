/*
 * Stores calls in a two-level array whose inner blocks are created only when first written, so no
 * block is allocated before a call lands in it. add fills slots in order and stamps each call with
 * its 1-based position, and the iterator walks the same slots up to the count reached.
 */
package com.zoho.instrument;

import java.util.Iterator;

public class CallArray {
    
    private int idx;
    private Object[] outer_array;
    private final int inner_array_size;
    private final int outer_array_size;

    public CallArray (int outer_array_size, int inner_array_size){
        this.inner_array_size = inner_array_size;
        this.outer_array_size = outer_array_size;
        outer_array = new Object[outer_array_size];
    }

    public void add(Call call){
        // With an inner size of 10, the 24th call (idx 23) lands in block 2 at index 3. Once the
        // block index reaches the outer size, the call is dropped and gets no number.
        int outer_array_idx = idx / inner_array_size;
        if(outer_array_idx >= outer_array_size) {
            return;
        }

        int inner_array_idx = idx % inner_array_size;
        Call[] inner_array = (Call[]) outer_array[outer_array_idx];
        
        if(inner_array == null){
            inner_array = new Call[inner_array_size];
            outer_array[outer_array_idx] = inner_array;
        }

        inner_array[inner_array_idx] = call;
    
        idx++;

        call.setCallNo(idx);
    }

    public Iterator iterator(){
        return new MyIterator();
    }
    
    class MyIterator implements Iterator{

        private int counter;
    
        public boolean hasNext(){
            return (counter < idx );
        }
    
        public Call next(){
            int outer_array_idx = counter / inner_array_size;
            int inner_array_idx = counter % inner_array_size;

            Call[] inner_array = (Call[]) outer_array[outer_array_idx];
           
            counter++;
            return inner_array[inner_array_idx];
        }
    
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
