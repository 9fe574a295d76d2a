/*
 * Grid adapter that shows a thumbnail for each file in a list, with an optional delete mark on
 * every cell. Pictures are scaled down by getBitmapByWidth, while paths containing .mp4 or .3gp
 * get a video thumbnail. Turning on delete mode redraws the grid with the marks visible, and a tap
 * on a mark reports that cell's position to the registered listener.
 */
package com.lorrilia.gispolling.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrilia.gispolling.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdapterGridViewImages extends BaseAdapter {
    private List<File> icons = new ArrayList<File>();
    private TextView name_tv;
    private ImageView img;
    private View deleteView;
    private boolean isShowDelete;
    private Context mContext;
    private OnDeleteItemClickListener listener;

    public AdapterGridViewImages(Context context, List<File> icons) {
        mContext = context;
        // The caller's list is kept by reference, so changes to it show up after
        // notifyDataSetChanged.
        this.icons = icons;
    }

    /**
     * 设置编辑状态
     *
     * @param isShowDelete
     */
    public void setIsShowDelete(boolean isShowDelete) {
        this.isShowDelete = isShowDelete;
        this.notifyDataSetChanged();
    }

    public boolean getIsShowDelete() {
        return isShowDelete;
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call instead of reusing convertView; img and deleteView
        // only hold the cell built last.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image_adapter, null);
        img = (ImageView) convertView.findViewById(R.id.img);
        deleteView = convertView.findViewById(R.id.delete_markView);
        deleteView.setVisibility(isShowDelete ? View.VISIBLE : View.GONE);

        Bitmap bm = null;
        // A missing file yields a cell with no picture and no delete handler.
        if (icons.get(position).exists()) {
            try {

                String path = icons.get(position).getAbsolutePath();
                // Matches .mp4 or .3gp anywhere in the path, not only at its end.
                if (path.lastIndexOf(".mp4") == -1 && path.lastIndexOf(".3gp") == -1) {

                    bm = BitmapFactory.decodeFile(path);
                    // The displayed bitmap is the 80-pixel-wide thumbnail; the full decode just
                    // above is replaced by it.
                    bm = getBitmapByWidth(path, 80, 1);
                } else {
                    bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                }
            } catch (OutOfMemoryError e) {
                // 解决的根本方法就是内存不够先掉一些，就是了。
                System.gc();
                // After running out of memory bm may stay null, which leaves the image empty.
                System.runFinalization();
            }
            img.setImageBitmap(bm);
            ImageView iv=  (ImageView)convertView.findViewById(R.id.delete_markView) ;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // position is captured when the cell is built, so the listener gets that
                        // cell's index.
                        listener.onItemClick(v,position);
                    }
                }
            });

        }

        return convertView;

    }

    /**
     * 删除按钮点击回调
     *
     */
    public interface OnDeleteItemClickListener {
        public void onItemClick(View v,int position);
    }

    public void setOnDeleteItemClickListener(OnDeleteItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * 根据指定的图像路径和宽度来获取缩略图
     * 第一次读取只为了获取宽度和高度，返回的bitmap为null；
     * 第二次读取的bitmap是根据比例压缩过的图像。
     * @param localImagePath 由本地图像的路径
     * @param width 指定输出图像的宽度
     * @param addedScaling 写都压缩等级，推荐为1
     * @return 生成好的位图,如果参数错误，返回为null
     */
    public static Bitmap getBitmapByWidth(String localImagePath, int width, int addedScaling) {
        Bitmap b = null;
        int size = 0;
        // An empty or null path returns null before any decoding.
        if(TextUtils.isEmpty(localImagePath)) {
            return b;
        }
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight; no pixels are loaded.
            o.inJustDecodeBounds = true;
// 如果所要生成的图像比原图像要大，都返回为原图像的大小
            BitmapFactory.decodeFile(localImagePath, o);
            size = o.outHeight;
            if (o.outWidth > width) {
// 如果仅仅把图像的width压缩到指定的宽度，高度没有压缩，那么生成的就不是我们所期望的缩略图；
// 只要把高度也压缩，虽然图像有点失真，但总比没生成缩略图好。
                o.inSampleSize = o.outWidth / width + 1 + addedScaling;
                o.outWidth = width;
                o.outHeight = o.outHeight / o.inSampleSize;
            }
            o.inJustDecodeBounds = false;
            o.inPurgeable = true;
            o.inInputShareable = true;
// 第二次读取是按照之前计算的比例重新读取图像，主要为了节省编存
            b = BitmapFactory.decodeFile(localImagePath, o);
        } catch (Throwable e) {
            // Any failure, including running out of memory, is printed and null is returned.
            e.printStackTrace();
        }

        return b;
    }

}
