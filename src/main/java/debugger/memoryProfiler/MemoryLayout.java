/*
 * Draws a snapshot's allocations as a grid in which each 10-pixel row covers m_resolution bytes
 * from the lowest address, with an address gutter on the left and a scaled overview beside it.
 * setAllocations records the data and address span, resizes the view and marks the cached overview
 * image stale. View and MiniView both paint through renderBlocks, and getAllocationAt repeats its
 * row-splitting arithmetic to map mouse points back to allocations for tooltips and selection.
 * Clicking or dragging the overview scrolls the main viewport, and every viewport change repaints
 * the overview so its frame follows.
 */
package debugger.memoryProfiler;

import debugger.MainPanel;
import debugger.memoryProfiler.MemorySnapshot.Allocation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MemoryLayout extends JPanel
{
    MemorySnapshotPanel m_memorySnapshotPanel;
    MainPanel m_mainPanel;

    Allocation[] m_allocations;
    /**
     * Indexed by each allocation's m_context; when null, every allocation is drawn as active.
     */
    boolean[] m_contextMask;
    View m_view;
    MiniView m_miniView;
    int m_min;
    int m_max;
    /**
     * Bytes per row, which is also the row width in pixels; updateSize overwrites it from the
     * combo box.
     */
    int m_resolution = 10*1024;

    /**
     * Set whenever the data or resolution changes; MiniView.paint rebuilds m_miniImage only while
     * it is true, then clears it.
     */
    boolean m_updateMiniImage;
    BufferedImage m_miniImage;

    public MemoryLayout(MemorySnapshotPanel panel, MainPanel mainPanel)
    {
        m_memorySnapshotPanel = panel;
        m_mainPanel = mainPanel;

        // Must run first, since jScrollPane1 and the combo box used below and in updateSize are
        // created there.
        initComponents();

        m_view = new View();
        jScrollPane1.setViewportView(m_view);
        // The listener reads m_miniView only when an event fires, by which point the field has
        // been assigned below.
        jScrollPane1.getViewport().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                m_miniView.repaint();
            }
        });
        jScrollPane1.getVerticalScrollBar().setUnitIncrement(100);

        m_miniView = new MiniView();
        m_miniView.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
        add(m_miniView, BorderLayout.WEST);
    }

    public void setAllocations(Allocation[] allocations, boolean[] contextMask)
    {
        m_allocations = allocations;
        m_contextMask = contextMask;

        // m_min is the lowest start address and m_max the highest end address. With an empty
        // array they stay at Integer.MAX_VALUE and Integer.MIN_VALUE.
        m_min = Integer.MAX_VALUE;
        m_max = Integer.MIN_VALUE;
        for(int i = 0; i < allocations.length; ++i)
        {
            m_min = Math.min(allocations[i].m_address, m_min);
            m_max = Math.max(allocations[i].m_address + allocations[i].m_size, m_max);
        }

        // updateSize reads the combo box into m_resolution before getRange, so the new span is
        // sized at the current line width.
        m_view.updateSize();
        m_updateMiniImage = true;
        m_miniView.repaint();

        lblRange.setText("Range: " + m_mainPanel.formatValue(m_max - m_min));
    }

    int getRange()
    {
        // Height in pixels: one 10-pixel row per m_resolution bytes, a partly filled last row
        // counting whole. Computing in long keeps 10 * span from overflowing int; for example, a
        // span of 1048576 at a resolution of 10240 gives 103 rows, 1030.
        return (int)(10L * ((m_max - m_min + (long)m_resolution - 1) / m_resolution));
    }

    Allocation getAllocationAt(int x, int y)
    {
        if(m_allocations == null)
            return null;

        for(int i = 0; i < m_allocations.length; ++i)
        {
            Allocation alloc = m_allocations[i];
            // Same segment walk as renderBlocks, so hit testing matches what is drawn; x must
            // already exclude the 80-pixel gutter.
            int pos = alloc.m_address - m_min;
            int remaining = alloc.m_size;

            while(remaining > 0)
            {
                int posX = pos % m_resolution;
                int posY = pos / m_resolution;

                // A segment ends at the allocation's end or the row's end, whichever is first: at
                // resolution 1024, an allocation at offset 1000 of size 100 gives 24 bytes at x
                // 1000 on row 0, then 76 bytes at x 0 on row 1.
                int size = Math.min(remaining, m_resolution);
                if(posX + size > m_resolution)
                    size = m_resolution - posX;

                // Bounds are inclusive, so a pixel on the border between two segments matches
                // whichever allocation comes first in the array.
                if(x >= posX && x <= posX + size && y >= 10 * posY && y <= 10 * posY + 10)
                    return alloc;

                remaining -= size;
                pos += size;
            }
        }

        return null;
    }

    class MiniView extends JPanel
    {
        MiniView()
        {
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e)
                {
                    moveTo(e.getPoint());
                }
            });
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    moveTo(e.getPoint());
                }
            });
        }

        void moveTo(Point p)
        {
            final Rectangle viewRect = jScrollPane1.getViewport().getViewRect();
            final Dimension viewSize = jScrollPane1.getViewport().getViewSize();

            // Converts overview coordinates to view coordinates. The point becomes the viewport's
            // top-left corner, clamped so the viewport stays inside the view (at 0 when the view
            // is the smaller).
            final double sx = (double)viewSize.width / getWidth();
            final double sy = (double)viewSize.height / getHeight();

            p.x = (int)(p.x * sx);
            p.y = (int)(p.y * sy);

            p.x = Math.max(p.x, 0);
            p.y = Math.max(p.y, 0);

            // Using >= also pins the position when it would land exactly on the far edge.
            if(p.x + viewRect.width >= viewSize.width)
                p.x = Math.max(viewSize.width - viewRect.width, 0);
            if(p.y + viewRect.height >= viewSize.height)
                p.y = Math.max(viewSize.height - viewRect.height, 0);

            jScrollPane1.getViewport().setViewPosition(p);
        }

        @Override
        public void paint(Graphics g)
        {
            if(m_updateMiniImage)
            {
                if(m_miniImage == null)
                    m_miniImage = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);

                // The scale maps the whole grid onto the fixed image: at resolution 10240 with
                // range 1030, x shrinks by 100/10240 and y by 800/1030.
                final int range = getRange();

                Graphics2D gm = m_miniImage.createGraphics();

                gm.setColor(Color.GRAY);
                gm.fillRect(0, 0, m_miniImage.getWidth(), m_miniImage.getHeight());
                gm.scale((double)m_miniImage.getWidth() / m_resolution, (double)m_miniImage.getHeight() / range);
                renderBlocks(gm);

                m_updateMiniImage = false;
            }

            g.setColor(Color.GRAY);
            g.fillRect(0, 0, getWidth(), getHeight());

            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The cached image is stretched to whatever size the panel has, not necessarily
            // IMAGE_WIDTH by IMAGE_HEIGHT.
            g.drawImage(m_miniImage, 0, 0, getWidth(), getHeight(), null);

            final Rectangle viewRect = jScrollPane1.getViewport().getViewRect();
            final Dimension viewSize = jScrollPane1.getViewport().getViewSize();

            g.setColor(Color.GREEN);
            ((Graphics2D)g).scale((double)getWidth() / viewSize.width, (double)getHeight() / viewSize.height);
            g.drawRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
        }
    }

    class View extends JPanel
    {
        /**
         * Reused for every tooltip so mouse moves do not build a new buffer each time.
         */
        StringBuffer m_sb = new StringBuffer();

        View()
        {
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e)
                {
                    // Subtracting the 80-pixel address gutter puts the point in the block
                    // coordinates that getAllocationAt expects.
                    Allocation alloc = getAllocationAt(e.getX() - 80, e.getY());
                    if(alloc != null)
                    {
                        m_sb.setLength(0);
                        m_sb.append("<html>Address: 0x").append(Integer.toHexString(alloc.m_address)).append("<br>");
                        m_sb.append("Size: ").append(m_mainPanel.formatValue(alloc.m_size)).append("<br>");
                        m_sb.append("Source: ").append(alloc.m_fileName).append(":").append(alloc.m_line);
                        setToolTipText(m_sb.toString());
                    }
                    else
                    {
                        setToolTipText("");
                    }
                }
            });
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    Allocation alloc = getAllocationAt(e.getX() - 80, e.getY());
                    if(alloc != null)
                    {
                        m_memorySnapshotPanel.setCurrentAllocation(alloc);
                    }
                }
            });
        }

        void updateSize()
        {
            // Indexes 0 to 2 match the three combo entries; any other index leaves the previous
            // resolution in place.
            if(cmbResolution.getSelectedIndex() == 0)
                m_resolution = 1024;
            else if(cmbResolution.getSelectedIndex() == 1)
                m_resolution = 10*1024;
            else if(cmbResolution.getSelectedIndex() == 2)
                m_resolution = 100*1024;

            // Width is one row plus the 80-pixel gutter and 5 spare pixels; height is the grid
            // height plus 5.
            setPreferredSize(new Dimension(m_resolution + 85, getRange() + 5));
            revalidate();
            repaint();
        }

        @Override
        public void paint(Graphics g)
        {
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, 80, getHeight());
            renderAddresses(g);

            // Shifting the origin past the gutter lets renderBlocks draw from x 0, the same offset
            // the mouse handlers remove.
            g.translate(80, 0);
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, getWidth(), getHeight());

            renderBlocks(g);
        }
    }

    protected void renderBlocks(Graphics g)
    {
        if(m_allocations == null)
            return;

        for(int i = 0; i < m_allocations.length; ++i)
        {
            Allocation alloc = m_allocations[i];
            // Allocations whose context is masked out stay visible but in light gray instead of
            // blue.
            g.setColor(m_contextMask == null || m_contextMask[alloc.m_context] ? Color.BLUE : Color.LIGHT_GRAY);

            int pos = alloc.m_address - m_min;
            int remaining = alloc.m_size;

            while(remaining > 0)
            {
                int posX = pos % m_resolution;
                int posY = pos / m_resolution;

                int size = Math.min(remaining, m_resolution);
                if(posX + size > m_resolution)
                    size = m_resolution - posX;

                g.fillRect(posX, 10 * posY, size, 10);

                remaining -= size;
                pos += size;
            }

            // A 1-pixel white line marks each allocation's start, drawn after its fill so
            // neighbouring allocations stay distinguishable.
            pos = alloc.m_address - m_min;
            g.setColor(Color.white);
            g.fillRect(pos % m_resolution, 10 * (pos / m_resolution), 1, 10);
        }
    }

    /**
     * Size of the cached overview image and the overview panel's preferred size.
     */
    static final int IMAGE_WIDTH = 100;
    static final int IMAGE_HEIGHT = 800;

    protected void renderAddresses(Graphics g)
    {
        g.setColor(Color.white);

        // One label every 16 rows, so labels are 160 pixels apart; at resolution 1024 each label
        // advances the address by 16384 bytes.
        int lineStep = 16;
        int yStep = lineStep * 10;
        int posStep = m_resolution * lineStep;

        Rectangle rect = g.getClipBounds();
        int pos = m_min;
        // Starts at 10 so the first label's baseline sits at the bottom of the first row.
        int y = 10;
        while(pos < m_max)
        {
            // Only labels inside the clip are drawn, but the loop still walks the whole span to
            // keep pos and y in step.
            if(y >= rect.y && y <= rect.y + rect.height)
                g.drawString("0x" + Integer.toHexString(pos), 2, y);
            pos += posStep;
            y += yStep;
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        cmbResolution = new JComboBox<>();
        lblRange = new JLabel();
        jScrollPane1 = new JScrollPane();

        setLayout(new BorderLayout());

        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel1.setText("Line Size:");
        jPanel1.add(jLabel1);

        cmbResolution.setModel(new DefaultComboBoxModel<>(new String[] { "1KB", "10 KB", "100 KB" }));
        cmbResolution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbResolutionActionPerformed(evt);
            }
        });
        jPanel1.add(cmbResolution);

        lblRange.setText(" ");
        jPanel1.add(lblRange);

        add(jPanel1, BorderLayout.PAGE_START);
        add(jScrollPane1, BorderLayout.CENTER);
    }

    private void cmbResolutionActionPerformed(ActionEvent evt) {
        // Repeats the refresh of setAllocations with the same data, since only the row width
        // changed.
        m_view.updateSize();
        m_updateMiniImage = true;
        m_miniView.repaint();
    }


    private JComboBox<String> cmbResolution;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JLabel lblRange;
}
