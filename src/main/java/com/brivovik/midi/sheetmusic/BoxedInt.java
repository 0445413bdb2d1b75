package com.brivovik.midi.sheetmusic;

/**
 *
 * 박스된 int를 만들어 CS멤버변수를 포인팅하는 역할
 *
 */
class BoxedInt {
    /**
     * Public and mutable, so a method given this object can change the value its caller sees.
     */
    public int value;
}
