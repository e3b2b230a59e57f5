package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.util.Vector;

/*
 * Контрол, объединяющий в себе все контролы
 */

public abstract class MainControl
{
    protected static MainControl sInstance;

    public static abstract class ItemContainer extends Item implements SCTimer.SCTimerListener
    {
        protected ChildItemLayout[] items = new ChildItemLayout[10];
        protected int itemsCount = 0;
        protected Vector movements; // хранение движений дочерних элементов
        protected SCTimer motionTimer; // таймер для движения и скроллинга
        protected ScrollData scrollData; // прокрутка
        protected EffectData effect; // эффект

        /**
         * One animated move of a child: its index in items, the rects at the start and at the end,
         * the absolute end time and the total duration.
         */
        protected static class Movement
        {
            public int itemIndex;
            public Rect sourceRect;
            public Rect targetRect;
            public long targetTime;
            public long timeout;

            public Movement(int itemIndex, Rect sourceRect, Rect targetRect, long time, long timeout)
            {
                this.itemIndex = itemIndex;
                this.sourceRect = sourceRect;
                this.targetRect = targetRect;
                targetTime = time;
                this.timeout = timeout;
            }
        }

        public static class VertLayout
        {
            int layoutType;
            int firstRef;
            int secondRef;

            VertLayout(int layoutType, int firstRef, int secondRef)
            {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            @Override
            public String toString()
            {
                return CommonUtils.format("{0} {1} {2}", new Object[]{LayoutItem.VERT_LAYOUT_LITERALS[layoutType], new Integer(firstRef), new Integer(secondRef)});
            }
        }

        public static class HorizLayout
        {
            int layoutType;
            int firstRef;
            int secondRef;

            HorizLayout(int layoutType, int firstRef, int secondRef)
            {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            @Override
            public String toString()
            {
                return CommonUtils.format("{0} {1} {2}", new Object[]{LayoutItem.HORIZ_LAYOUT_LITERALS[layoutType], new Integer(firstRef), new Integer(secondRef)});
            }
        }

        public void updateReplicaItem(String id, int horizCount, int vertCount, int horizOffset, int vertOffset, boolean bFixedOffset)
        {
            for (int i = 0; i < itemsCount; i++) // найдем item с таким id
            {
                ChildItemLayout c = items[i];

                // The id is compared only on replica children with a non-null id, and only the
                // first match is updated.
                if ((c instanceof ReplicaChildItemLayout) && c.item.id != null && c.item.id.compareTo(id) == 0)
                {
                    ReplicaChildItemLayout repl = (ReplicaChildItemLayout)c;

                    // The replica is changed and its layout recalculated only when a count or the
                    // relevant offset pair differs, so repeating a call with the same values costs
                    // nothing.
                    if (repl.countHoriz != horizCount || repl.countVert != vertCount || (bFixedOffset && (repl.absOffsetHoriz != horizOffset || repl.absOffsetVert != vertOffset)) || (!bFixedOffset && (repl.offsetHoriz != horizOffset || repl.offsetVert != vertOffset)))
                    {
                        // обновим параметры реплики
                        repl.countHoriz = horizCount;
                        repl.countVert = vertCount;

                        // With a fixed offset the relative offsets are zeroed and the absolute
                        // ones are set; otherwise only the relative offsets change and the
                        // absolute ones keep their earlier values.
                        if (bFixedOffset)
                        {
                            repl.offsetHoriz = 0;
                            repl.offsetVert = 0;
                            repl.absOffsetHoriz = horizOffset;
                            repl.absOffsetVert = vertOffset;
                        }
                        else
                        {
                            repl.offsetHoriz = horizOffset;
                            repl.offsetVert = vertOffset;
                        }

                        // calcLayout с параметром isChangeItem в значении true для пересчета layout данного item
                        calcLayout(Rect.newRect(0, 0, width, height), 119, c, i, true);
                    }

                    break;
                }
            }
        }

        protected void appendItem(ChildItemLayout childItem)
        {
            // Native input is reset before the touch check, so it happens even when the item is
            // then skipped.
            MainControl.sInstance.resetNativeInput();

            // флаг 0x40 - не показывать на touch-устройствах, 0x80 - показывать только на touch-устройствах
            if ((childItem.itemFlags & 0xc0) != 0 && (((childItem.itemFlags & 0x40) != 0 && UtilsOS.isTouch()) || ((childItem.itemFlags & 0x80) != 0 && !UtilsOS.isTouch()))) return;

            childItem.item.reset(); // очистить данные

            // The item is added to the list before setParent and setItemChanged, so it is already
            // present when the container is marked changed.
            addItemsElement(childItem); // добавить в список элементов

            childItem.item.setParent(this); // установим текущий объект родителем

            setItemChanged();

            if ((childItem.itemFlags & 0x10) != 0) state |= 0x200;

            if ((childItem.itemFlags & 2) != 0) state |= 0x1000;

            if ((childItem.itemFlags & 8) != 0) childItem.item.setVisible(false);

            if ((childItem.itemFlags & 0x20) != 0) childItem.item.setEnabled(false);
        }

        public void moveItem(String id, HorizLayout horizLayout, VertLayout vertLayout, int itemWidth, int itemHeight, Rect margins, long animationTimeout)
        {
            int itemIndex = itemById(id);

            if (itemIndex < 0) return; // item не найден

            ChildItemLayout c = items[itemIndex];
            c.horizLayout = horizLayout;
            c.vertLayout = vertLayout;
            c.width = itemWidth;
            c.height = itemHeight;
            c.margins = margins;

            // Here the layout is computed against rect(), while updateReplicaItem uses a rect at
            // 0,0 of width by height.
            calcLayout(rect(), 119, c, itemIndex, false);

            // A zero timeout applies the calculated rect at once; any other value animates toward
            // it through addMovement.
            if (animationTimeout == 0)
            {
                c.item.redraw();
                c.item.setSize(c.calcedRect.getWidth(), c.calcedRect.getHeight());
                c.item.setPosition(c.calcedRect.left, c.calcedRect.top);
                c.item.redraw();
            }
            else
            {
                addMovement(itemIndex, c.calcedRect, animationTimeout);
            }
        }

        public void moveItem(String id, Rect targetRect, long animationTimeout)
        {
            int itemIndex = itemById(id);

            if (itemIndex < 0) return; // item не найден

            if (animationTimeout == 0)
            {
                ChildItemLayout c = items[itemIndex];
                c.item.redraw();
                // calcedRect is overwritten only on the immediate path; an animated move leaves
                // calcedRect as it was.
                c.calcedRect = targetRect;
                c.item.setSize(c.calcedRect.getWidth(), c.calcedRect.getHeight());
                c.item.setPosition(c.calcedRect.left, c.calcedRect.top);
                c.item.redraw();
            }
            else
            {
                addMovement(itemIndex, targetRect, animationTimeout);
            }
        }

        public void moveItem(Item item, Rect targetRect, long animationTimeout)
        {
            int itemIndex = itemByRef(item);

            if (itemIndex < 0) return; // item не найден

            if (animationTimeout == 0)
            {
                ChildItemLayout c = items[itemIndex];
                c.item.redraw();
                c.calcedRect = targetRect;
                c.item.setSize(c.calcedRect.getWidth(), c.calcedRect.getHeight());
                c.item.setPosition(c.calcedRect.left, c.calcedRect.top);
                c.item.redraw();
            }
            else
            {
                addMovement(itemIndex, targetRect, animationTimeout);
            }
        }

        protected void addMovement(int itemIndex, Rect targetRect, long animationTimeout)
        {
            // The movement list is created on first use, which lets scTimerOnTimer and doMovement
            // treat null as no movements.
            if (movements == null) movements = new Vector();

            for (int i = 0, count = movements.size(); i < count; i++)
            {
                Movement m = (Movement)movements.elementAt(i);

                if (m.itemIndex == itemIndex)
                {
                    // An existing movement for the same item is replaced only when its target
                    // differs or its timeout is longer than the new one; an identical target with
                    // an equal or shorter timeout keeps the running movement and adds nothing.
                    if (!m.targetRect.isSame(targetRect.left, targetRect.right, targetRect.top, targetRect.bottom) || m.timeout > animationTimeout)
                    {
                        // Animation mode is cleared on the replaced movement before
                        // setAnimated(true) is applied again for the new one.
                        items[m.itemIndex].item.setAnimated(false); // отключить режим анимации для item
                        movements.removeElementAt(i); // удаляем предыдущее движение
                        break;
                    }
                    else
                        return;
                }
            }

            // включим режим анимации для item
            items[itemIndex].item.setAnimated(true);

            // добавляем новое движение
            movements.addElement(new Movement(itemIndex, items[itemIndex].item.rect(), targetRect, System.currentTimeMillis() + animationTimeout, animationTimeout));

            startTimer(); // включим таймер
        }

        protected void doMovement()
        {
            long currentTime = System.currentTimeMillis();
            Movement m;
            ChildItemLayout c;
            int i = 0;

            for (int count = movements.size(); i < count; i++)
            {
                m = (Movement)movements.elementAt(i);
                c = items[m.itemIndex];

                // Redrawing before the resize and again after covers both the old and the new area
                // of the item.
                c.item.redraw();

                if (currentTime >= m.targetTime)
                {
                    // движение окончено

                    c.item.setSize(m.targetRect.getWidth(), m.targetRect.getHeight());
                    c.item.setPosition(m.targetRect.left, m.targetRect.top);
                    c.item.redraw();

                    items[m.itemIndex].item.setAnimated(false); // выключить режим анимации для item

                    movements.removeElementAt(i); // удаляем текущее движение
                    count--;
                    // Stepping back one keeps the loop on the element that removeElementAt shifted
                    // into slot i, and count is lowered so the loop stays within the shorter
                    // vector.
                    i--; // следующее движение сдвинулось на текущую позицию
                }
                else
                {
                    // progress falls from 1 at the start toward 0 at the deadline, so it weights
                    // the source rect; e.g. timeout 200 with 50 ms left gives 0.25, a quarter
                    // source and three quarters target.
                    float progress = ((float)(m.targetTime - currentTime)) / m.timeout;

                    c.item.setSize(roundFloat(m.sourceRect.getWidth() * progress + m.targetRect.getWidth() * (1f - progress)), roundFloat(m.sourceRect.getHeight() * progress + m.targetRect.getHeight() * (1f - progress)));
                    c.item.setPosition(roundFloat(m.sourceRect.left * progress + m.targetRect.left * (1f - progress)), roundFloat(m.sourceRect.top * progress + m.targetRect.top * (1f - progress)));
                    c.item.redraw();
                }
            }
        }

        protected void startTimer()
        {
            if (motionTimer == null) motionTimer = new SCTimer(this);

            // A zero delay makes the first tick fire as soon as the timer allows; later ticks are
            // rearmed at 10 ms in scTimerOnTimer.
            motionTimer.setTimer(0);
        }

        public void scTimerOnTimer(Object data)
        {
            if (scrollData != null && scrollData.scrollType != 0) scrollData.doScroll();

            if (movements != null && movements.size() > 0) doMovement();

            // The effect runs only while one of the state bits in 0xc00 is set.
            if (effect != null && (state & 0xc00) != 0) effect.doEffect();

            // The timer is rearmed at 10 ms only while a scroll, a movement or an effect is still
            // active; once all three have finished it stays idle until startTimer is called again.
            if ((scrollData != null && scrollData.scrollType != 0) || (movements != null && movements.size() != 0) || (effect != null && (state & 0xc00) != 0)) motionTimer.setTimer(10); // вновь включаем таймер, если скролл/движение/эффект получили продолжение
        }

        protected void stopTimer()
        {
            if (motionTimer != null)
            {
                // The timer is destroyed and cleared, so the next startTimer creates a new one.
                motionTimer.destroy();
                motionTimer = null;
            }
        }
    }
}
