// Stands in for the image picker's Image bean: one picture by its file path.
package me.nereo.multi_image_selector.bean;

public class Image {
    public String path;
}
