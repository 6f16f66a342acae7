/*
 * Keeps a bounded first-in-first-out history of fixed-length int rows: add copies a row into
 * preallocated storage and, once full, drops the oldest; remove hands back the oldest row; peek
 * reads a row in place without copying.
 */
package lanvobex.st530_legend_wifi.helper;

public class SnrFifoBufferHelper {

    private int[][] buffer;
    private int maxcapacity;
    private int maxsensor;
    private int count=0;

    public SnrFifoBufferHelper(int capacity, int sensor)
    {
        maxcapacity=capacity;
        maxsensor = sensor;
        buffer = new int[capacity][sensor];
    }

    public boolean isEmpty(){
        return count<=0;
    }
    public int size(){
        return count;
    }
    public int maxSize(){
        return maxcapacity;
    }


    public void add(int[] secval){
        // when full, drop the oldest entry by shifting the rest down
        if (count>=maxcapacity){
            for(int i=0; i<count-1; i++)
            {
                System.arraycopy(buffer[i+1], 0, buffer[i], 0, maxsensor);
            }
            count--;
        }
        // Copies maxsensor values, so a secval shorter than that throws.
        System.arraycopy(secval, 0, buffer[count], 0, maxsensor);
        count++;
    }

    public int[] remove(){
        if (isEmpty())
            return null;
        int[] temp = buffer[0];
        for(int i=0; i<count-1; i++)
        {
            buffer[i] = buffer[i+1];
        }
        // the freed last slot must not share its array with the one before it
        if (count > 0)
            buffer[count-1] = new int[maxsensor];
        count--;
        return temp;
    }

    public int[] peek(int index){
        if (index < count)
            return buffer[index];
        return null;
    }

    public void clear(){
        count=0;
    }
}
