/*
 * Stand-in for a lift axis above a stack of cards (the blister feeder's H axis) on the simulated bus. Positive
 * moves go down towards the stack. I2 is on while a card is gripped or the axis stands at or below the top of the
 * stack; with "S2=2,0,0" set a positive move stops at the top of the stack. The gripper O4 takes the top card when it
 * is on at or below the top; switched off above the stack it lets the card go (handed over), at the stack it puts
 * the card back. With no cards left the stack neither stops the axis nor shows on I2.
 */
package stubs.motor;

public class CardStackMotor extends SimMotor {
    private int top;
    private int cards;
    private final int cardTicks;
    private boolean holding;

    public CardStackMotor(String name, int top, int cards, int cardTicks) {
        super(name);
        this.top = top;
        this.cards = cards;
        this.cardTicks = cardTicks;
    }

    @Override
    protected int moveEnd(int from, int to) {
        int end = to;
        if (to > from && cards > 0 && "2,0,0".equals(regs.get("S2"))) {
            end = Math.min(to, Math.max(from, top));
        }
        x = end;
        grip();
        return end;
    }

    @Override
    protected int input(int n) {
        if (n == 2) {
            return holding || (cards > 0 && x >= top) ? 1 : 0;
        }
        return super.input(n);
    }

    @Override
    protected void output(int n, int value) {
        if (n == 4 && value == 0 && holding) {
            holding = false;
            if (x >= top) {
                cards++;
                top -= cardTicks;
            } else {
                System.out.println(name + ": card handed over, " + cards + " left on the stack");
            }
        }
        grip();
    }

    private void grip() {
        if ("1".equals(regs.get("O4")) && !holding && cards > 0 && x >= top) {
            holding = true;
            cards--;
            top += cardTicks;
        }
    }
}
